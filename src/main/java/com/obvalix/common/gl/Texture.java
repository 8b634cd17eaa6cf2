/*
 * Wraps one GL texture created from a bitmap. It keeps the texture's id and the bitmap's size so
 * that these stay readable after the bitmap is recycled.
 */
package com.obvalix.common.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

public class Texture {
    private final int id;
    private final int width;
    private final int height;

    /**
     * Uploads the bitmap to a new GL texture with linear filtering; with recycle the bitmap is
     * freed once uploaded. Needs a current GL context.
     */
    public Texture(Bitmap bitmap, int wrap, boolean recycle) {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        id = ids[0];
        // The size is read before any recycle, because a recycled bitmap can no longer be used.
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        // Binding selects the texture for the parameter and upload calls that follow, on the
        // active texture unit. It stays bound afterwards.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap);
        // The image goes into mip level 0 only; the linear filters set above need no other levels.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        if (recycle) {
            bitmap.recycle();
        }
    }

    public int getId() {
        return id;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
