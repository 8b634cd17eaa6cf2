/*
 * Sets up a GLES 2 surface with an alpha channel for an EffectRenderer and links the renderer back
 * to the view. Subclasses decide how the host's touches reach the renderer.
 */
package com.obvalix.common.gl;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

/**
 * A translucent GLES 2 surface that draws a frame only when its renderer asks for one with
 * requestRender(). The host calls touchDown, touchMove and touchUp.
 */
public abstract class EffectSurfaceView extends GLSurfaceView {
    protected EffectRenderer mRenderer;

    public EffectSurfaceView(Context context, EffectRenderer renderer) {
        super(context);
        mRenderer = renderer;
        // GLSurfaceView requires the client version and the config chooser to be set before
        // setRenderer. That is why these calls come first.
        setEGLContextClientVersion(2);
        // The config asks for 8 bits per RGBA channel, a 16-bit depth buffer and no stencil
        // buffer. The alpha channel, together with the translucent holder format, lets whatever
        // lies beneath the view show through.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        setRenderer(renderer);
        // GLSurfaceView accepts setRenderMode only after setRenderer. In this mode no frame is
        // drawn until something calls requestRender().
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        // This comes last so that the renderer only receives a view that is already fully
        // configured.
        renderer.setSurfaceView(this);
    }

    public abstract boolean touchDown(float x, float y, float time);

    public abstract boolean touchMove(float x, float y, float time);

    public abstract void touchUp(float x, float y, float time);
}
