/*
 * Maps the hardware name that android.os.Build reports to one of four chip families by its
 * lowercase prefix. Any name that matches none of the prefixes falls to OTHER.
 */
package com.obvalix.common.device.info;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

public final class DeviceInfo {
    /**
     * The device's chip family.
     */
    public enum Type {
        MEDIATEK,
        SPREADTRUM,
        QUALCOMM,
        OTHER
    }

    private DeviceInfo() {
    }

    /**
     * Read from the hardware name that android.os.Build reports.
     */
    public static Type getType(Context context) {
        // Locale.ROOT makes the lowercasing the same under every user locale, so a prefix such as
        // "mt" always matches.
        String hardware = Build.HARDWARE.toLowerCase(Locale.ROOT);
        // The prefixes are tested in this order and the first match wins; for example "QCOM"
        // lowers to "qcom" and returns QUALCOMM.
        if (hardware.startsWith("mt")) {
            return Type.MEDIATEK;
        }
        if (hardware.startsWith("sc")) {
            return Type.SPREADTRUM;
        }
        if (hardware.startsWith("qcom")) {
            return Type.QUALCOMM;
        }
        return Type.OTHER;
    }
}
