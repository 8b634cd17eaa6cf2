/*
 * Extends GLSurfaceView.Renderer with the touch, hover, visibility and reset calls through which
 * the host drives an effect. setSurfaceView gives the renderer its view, so it can ask that view
 * for frames.
 */
package com.obvalix.common.gl;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

/**
 * A renderer that the host's touches drive through its EffectSurfaceView.
 */
public interface EffectRenderer extends GLSurfaceView.Renderer {
    boolean touchDown(float x, float y, float time);

    boolean touchMove(float x, float y, float time);

    void touchUp(float x, float y, float time);

    boolean handleHoverEvent(MotionEvent event);

    void setSurfaceView(EffectSurfaceView surfaceView);

    void hideAll();

    void reset();
}
