/*
 * Holds static helpers that switch GL blending. A GLState instance also keeps one sprite's model
 * matrix together with a stack of saved copies of it. A caller pushes, then translates, scales or
 * rotates the current matrix in place, reads it, and pops to restore the saved copy.
 */
package com.obvalix.common.gl;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.util.ArrayDeque;

/**
 * Blend state helpers, and a model matrix stack for one sprite.
 */
public class GLState {
    /**
     * The stack holds copies of the matrix. Each popMatrix must match an earlier pushMatrix,
     * because ArrayDeque.pop throws NoSuchElementException when the stack is empty.
     */
    private final ArrayDeque<float[]> stack = new ArrayDeque<>();
    private float[] matrix = new float[16];

    public GLState() {
        Matrix.setIdentityM(matrix, 0);
    }

    /**
     * With premultiplied colours, as GLUtils uploads bitmaps, the source is added unscaled.
     */
    public static void enableBlend(boolean premultiplied) {
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(premultiplied ? GLES20.GL_ONE : GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * Passing false leaves the current enable state as it is; it does not disable blending. Only
     * the blend factors change.
     */
    public static void blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha, boolean enable) {
        if (enable) {
            GLES20.glEnable(GLES20.GL_BLEND);
        }
        GLES20.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
    }

    public static void disableBlend() {
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    public void pushMatrix() {
        // The matrix is cloned so that the transforms that follow, which change the current array
        // in place, leave the saved copy untouched.
        stack.push(matrix.clone());
    }

    public void popMatrix() {
        // The pushed array itself becomes the current matrix, so every transform applied since the
        // matching push is dropped.
        matrix = stack.pop();
    }

    public void translate(float x, float y, float z) {
        Matrix.translateM(matrix, 0, x, y, z);
    }

    public void scale(float x, float y, float z) {
        Matrix.scaleM(matrix, 0, x, y, z);
    }

    public void rotate(float angle, float x, float y, float z) {
        Matrix.rotateM(matrix, 0, angle, x, y, z);
    }

    /**
     * This returns the live array, not a copy. A later translate, scale or rotate changes what a
     * caller already holds.
     */
    public float[] getMatrix() {
        return matrix;
    }
}
