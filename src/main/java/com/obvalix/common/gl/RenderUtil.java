/*
 * Converts pixel lengths to GL units at a fixed ratio. It also creates bitmaps filled with one
 * colour and reads the display's size in pixels.
 */
package com.obvalix.common.gl;

import android.content.Context;
import android.graphics.Bitmap;

public final class RenderUtil {
    /**
     * Pixels per GL unit on the z = 0 plane, where the cameras show the view pixel for pixel.
     */
    private static final float PIXELS_PER_UNIT = 100.0f;

    private RenderUtil() {
    }

    /**
     * For example, 320 pixels become 3.2 GL units.
     */
    public static float toGL(float pixels) {
        return pixels / PIXELS_PER_UNIT;
    }

    public static Bitmap createBitmap(int width, int height, Bitmap.Config config, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        // eraseColor sets every pixel to the given colour, so the new bitmap has no leftover
        // content.
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * These read the display metrics, which can differ from the size of the GL view.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
