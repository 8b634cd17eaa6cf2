/*
 * Builds a view-projection matrix for one sprite. setProjection records the mode and the view's
 * half size in GL units. setEye places the eye, and update() combines both into the matrix that
 * getViewProjection returns. Nothing is recomputed until update() runs, so a call to setProjection
 * only takes effect at the next update().
 */
package com.obvalix.common.gl;

import android.opengl.Matrix;

/**
 * Looks down the z axis at the z = 0 plane, which it shows at the view's size in pixels.
 */
public class Camera {
    /**
     * The near and far distances are measured from the eye, so the z = 0 plane is visible only
     * while eyeZ lies between 1 and 100. Both depths that RenderTypes.Depth.toZ returns, 10 and
     * 20, fall inside that range.
     */
    private static final float NEAR = 1.0f;
    private static final float FAR = 100.0f;
    private final float[] projectionMatrix = new float[16];
    private final float[] viewMatrix = new float[16];
    private final float[] viewProjection = new float[16];
    private RenderTypes.Projection projection = RenderTypes.Projection.ORTHO;
    /**
     * This holds half the view's size in GL units. For a 320x470 view it is 1.6 by 2.35, which
     * makes the orthographic box exactly the view's size on the z = 0 plane.
     */
    private float halfWidth;
    private float halfHeight;
    private float eyeX;
    private float eyeY;
    private float eyeZ;

    /**
     * This only stores values. Sprite.setDepth calls update() afterwards, so setProjection must
     * come before setDepth.
     */
    void setProjection(RenderTypes.Projection projection, int width, int height) {
        this.projection = projection;
        halfWidth = RenderUtil.toGL(width * 0.5f);
        halfHeight = RenderUtil.toGL(height * 0.5f);
    }

    public void setEye(float x, float y, float z) {
        eyeX = x;
        eyeY = y;
        eyeZ = z;
    }

    /**
     * A frustum's near plane is scaled down so that the z = 0 plane still fills the view.
     */
    public void update() {
        if (projection == RenderTypes.Projection.FRUSTUM) {
            // eyeZ must be non-zero here. With the eye at z = 10 the scale is 0.1, so the near
            // plane's half width of 0.16 at distance 1 widens to 1.6 at distance 10, which is the
            // view's half width.
            float scale = NEAR / eyeZ;
            Matrix.frustumM(projectionMatrix, 0, -halfWidth * scale, halfWidth * scale,
                    -halfHeight * scale, halfHeight * scale, NEAR, FAR);
        } else {
            Matrix.orthoM(projectionMatrix, 0, -halfWidth, halfWidth, -halfHeight, halfHeight, NEAR, FAR);
        }
        // The eye looks straight down at the point (eyeX, eyeY, 0) with y up, so moving the eye
        // pans the view without tilting it.
        Matrix.setLookAtM(viewMatrix, 0, eyeX, eyeY, eyeZ, eyeX, eyeY, 0.0f, 0.0f, 1.0f, 0.0f);
        // The projection is multiplied on the left, so the view transform is applied to vertices
        // first.
        Matrix.multiplyMM(viewProjection, 0, projectionMatrix, 0, viewMatrix, 0);
    }

    float[] getViewProjection() {
        return viewProjection;
    }
}
