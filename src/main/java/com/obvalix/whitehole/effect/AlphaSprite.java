/*
 * Draws one textured quad with a shader-side alpha, a pixel-space position, a scale and a Z
 * rotation, on top of the shared Sprite pipeline. The setters only store values. updateTransform
 * writes alpha into the uAlpha uniform, converts the stored pixel offset to view-centred GL units,
 * applies translate, scale and Z rotation on the matrix stack, and then calls drawTransformed.
 * drawGeometry sets blending from the blend mode, binds texture unit 0 and the vertex arrays, and
 * draws. initUniforms must run before updateTransform, since it looks up the uAlpha location.
 */
package com.obvalix.whitehole.effect;

import android.content.Context;
import android.opengl.GLES20;

import com.obvalix.common.gl.GLState;
import com.obvalix.common.gl.RenderTypes;
import com.obvalix.common.gl.RenderUtil;
import com.obvalix.common.gl.Sprite;

public class AlphaSprite extends Sprite {
    private float alpha = 1.0f;
    /**
     * Stays -1 until initUniforms runs; GL ignores glUniform1f on location -1, so setAlpha has no
     * visible effect before that lookup.
     */
    private int alphaLocation = -1;
    private int blendSrcRgb = GLES20.GL_ONE_MINUS_SRC_ALPHA;
    private int blendDstRgb = GLES20.GL_ONE_MINUS_SRC_ALPHA;

    private float rotationX = 0.0f;
    private float rotationY = 0.0f;
    private float rotationZ = 0.0f;
    private float scaleX = 1.0f;
    private float scaleY = 1.0f;
    private float scaleZ = 1.0f;
    private int blendSrcAlpha = GLES20.GL_ONE;
    private int blendDstAlpha = GLES20.GL_ONE;

    private float offsetX = 0.0f;
    private float offsetY = 0.0f;

    public AlphaSprite(Context context, boolean textured, boolean shaded, RenderTypes.BlendMode blendMode) {
        super(context, textured, shaded, blendMode);
    }

    @Override
    public void drawGeometry() {
        // Ordinals 0 and 1 only switch blending on, and ordinal 2 sets separate RGB and alpha
        // factors from the four blend fields. Any other mode draws without changing blend state
        // here.
        switch(blendType.ordinal()) {
            case 0:
            case 1:
                GLState.enableBlend(true);
                break;
            case 2:
                GLState.blendFuncSeparate(blendDstAlpha, blendDstRgb, blendSrcAlpha, blendSrcRgb, true);
                break;
            default:
                break;
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getId());//texture
        GLES20.glEnableVertexAttribArray(program.getPositionHandle());//vtx
        GLES20.glVertexAttribPointer(program.getPositionHandle(), 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);

        if(hasTexCoords) {
            GLES20.glEnableVertexAttribArray(program.getTexCoordHandle());//coord
            GLES20.glVertexAttribPointer(program.getTexCoordHandle(), 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
        }

        // Four vertices drawn as a triangle strip make the quad from two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(program.getPositionHandle());
        GLState.disableBlend();
    }

    public void setRotation(float rotationX, float rotationY, float rotationZ) {
        this.rotationX = rotationX;
        this.rotationY = rotationY;
        this.rotationZ = rotationZ;
    }

    @Override
    public void setProjection(RenderTypes.Projection projection, int width, int height) {
        super.setProjection(projection, width, height);
        camera.setEye(0.0f, 0.0f, RenderTypes.Depth.toZ(depthLevel));
        camera.update();
    }

    public void setPosition(float offsetX, float offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setScale(float scaleX, float scaleY, float scaleZ) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.scaleZ = scaleZ;
    }

    @Override
    protected void initUniforms() {
        program.use();
        alphaLocation = program.getUniformLocation("uAlpha");
        GLES20.glUniform1f(alphaLocation, 1.0f);
    }

    @Override
    public void updateTransform() {
        GLES20.glUniform1f(alphaLocation, alpha);
        glState.pushMatrix();
        // Screen pixels have Y growing downward and GL Y growing upward, so both axes are shifted
        // to the view centre and Y is flipped. Example: in a 720×1280 view, offset (360, 0) gives
        // 0 and 640 before toGL, which is horizontally centred at the top edge.
        float x = RenderUtil.toGL(offsetX - viewWidth * 0.5f);
        float y = RenderUtil.toGL(viewHeight * 0.5f - offsetY);

        glState.translate(x, y, 0.0f);

        glState.scale(scaleX, scaleY, scaleZ);
        glState.rotate(rotationZ, 0.0f, 0.0f, 1.0f);
        drawTransformed();
    }

    public float getScaleX() {
        return this.scaleX;
    }
}
