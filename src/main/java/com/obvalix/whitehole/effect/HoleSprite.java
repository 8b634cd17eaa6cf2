/*
 * Draws the lock-screen image with a hole. The hole's centre and radii are kept in pixels and
 * converted to GL units every frame, then sent as uniforms that the shaders use to cut and push
 * the mesh. Before drawing it needs a PLANE_MESH shape, because drawGeometry draws from
 * indexBuffer. It also needs a program set, so that the uniform locations are known.
 */
package com.obvalix.whitehole.effect;

import android.content.Context;
import android.opengl.GLES20;

import com.obvalix.common.gl.GLState;
import com.obvalix.common.gl.RenderTypes;
import com.obvalix.common.gl.RenderUtil;

/**
 * The lock-screen image on a full-screen PLANE_MESH, with a hole in it. Inside the radius the
 * image is see-through; around the hole the mesh is pushed outward, by up to the distort radius,
 * fading out over the base radius beyond it. All are in pixels.
 */
public class HoleSprite extends AlphaSprite {
    /**
     * The hole's centre is in view pixels with y pointing down, as touches report it.
     */
    private float holeX = 0.0f;
    private float holeY = 0.0f;
    private float radius = 0.0f;
    private float distortRadius = 0.0f;
    private float baseRadius = 0.0f;
    private float imageAlpha = 1.0f;
    /**
     * Locations stay at -1 until setProgram runs initUniforms. GL silently ignores a glUniform
     * call made with location -1.
     */
    private int centerLocation = -1;
    private int radiusLocation = -1;
    private int distortRadiusLocation = -1;
    private int baseRadiusLocation = -1;
    private int imageAlphaLocation = -1;

    public HoleSprite(Context context, boolean textured, boolean shaded, RenderTypes.BlendMode blendMode) {
        super(context, textured, shaded, blendMode);
    }

    /**
     * Centres the hole at a point in view pixels; the mesh itself stays over the whole view.
     */
    @Override
    public void setPosition(float x, float y) {
        holeX = x;
        holeY = y;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public float getRadius() {
        return radius;
    }

    public void setDistortRadius(float distortRadius) {
        this.distortRadius = distortRadius;
    }

    public void setBaseRadius(float baseRadius) {
        this.baseRadius = baseRadius;
    }

    public void setImageAlpha(float imageAlpha) {
        this.imageAlpha = imageAlpha;
    }

    @Override
    protected void initUniforms() {
        // The superclass looks up its own uniforms first, and this class adds the hole's.
        super.initUniforms();
        centerLocation = program.getUniformLocation("uCenter");
        radiusLocation = program.getUniformLocation("uRadius");
        distortRadiusLocation = program.getUniformLocation("uDistortRadius");
        baseRadiusLocation = program.getUniformLocation("uBaseRadius");
        imageAlphaLocation = program.getUniformLocation("uImageAlpha");
    }

    @Override
    public void updateTransform() {
        // The centre is converted to GL units around the view's centre with y flipped. On a
        // 320x470 view, a hole at (160, 200) becomes (0, 0.35).
        GLES20.glUniform2f(centerLocation,
                RenderUtil.toGL(holeX - viewWidth * 0.5f), RenderUtil.toGL(viewHeight * 0.5f - holeY));
        GLES20.glUniform1f(radiusLocation, RenderUtil.toGL(radius));
        GLES20.glUniform1f(distortRadiusLocation, RenderUtil.toGL(distortRadius));
        GLES20.glUniform1f(baseRadiusLocation, RenderUtil.toGL(baseRadius));
        // The image alpha is a plain factor, so it is sent without pixel conversion.
        GLES20.glUniform1f(imageAlphaLocation, imageAlpha);
        // The uniforms are sent first because super.updateTransform goes on to draw. The view's
        // centre, not the hole, is passed as the position every frame.
        super.setPosition(viewWidth * 0.5f, viewHeight * 0.5f);
        super.updateTransform();
    }

    @Override
    public void drawGeometry() {
        // Blending treats the colours as premultiplied, which is how GLUtils uploads bitmaps.
        GLState.enableBlend(true);
        // Unit 0 is the one that ShaderProgram.load assigned to uTexture.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getId());
        GLES20.glEnableVertexAttribArray(program.getPositionHandle());
        // The stride is 12 bytes, which is 3 floats per vertex. The texture coordinates below use
        // 8 bytes, which is 2 floats.
        GLES20.glVertexAttribPointer(program.getPositionHandle(), 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);
        GLES20.glEnableVertexAttribArray(program.getTexCoordHandle());
        GLES20.glVertexAttribPointer(program.getTexCoordHandle(), 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
        // The whole index buffer is drawn, which covers every cell of the mesh, divisions *
        // divisions * 6 indices.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, indexBuffer);
        GLES20.glDisableVertexAttribArray(program.getPositionHandle());
        GLState.disableBlend();
    }
}
