/*
 * Holds the overlay's colour as four channels from 0 to 255.
 */
package com.obvalix.whitehole.effect;

/**
 * The colour of the overlay at the icon.
 */
public final class OverlayColor {
    // r, g, b, a
    public static final int[] RGBA = {255, 255, 255, 255};

    private OverlayColor() {
    }
}
