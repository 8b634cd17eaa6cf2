/*
 * A surface view that hands touch input and the icon to its renderer and requests a render after
 * each call, so the renderer's updateFrame runs and can keep scheduling frames itself. Each touch
 * method returns false when there is no renderer and true otherwise, ignoring the renderer's own
 * result. setIcon casts the renderer to WhiteHoleRenderer, so the view has to be built with one.
 */
package com.obvalix.whitehole.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;

import com.obvalix.common.gl.EffectRenderer;
import com.obvalix.common.gl.EffectSurfaceView;
import com.xlocker.core.sdk.LogUtil;

public class WhiteHoleView extends EffectSurfaceView {

    public WhiteHoleView(Context context, EffectRenderer renderer) {
        super(context, renderer);
    }

    public void setIcon(Bitmap bitmap, float x, float y) {
        if (mRenderer != null) {
            ((WhiteHoleRenderer) mRenderer).setIcon(bitmap, x, y);
            requestRender();//重新调用render
        } else {
            LogUtil.e("quilt WhiteholeView", "setIcon() mRenderer is null");
        }
    }

    @Override
    public boolean touchDown(float x, float y, float time) {
        boolean result = false;
        if (mRenderer != null) {
            mRenderer.touchDown(x, y, time);
            requestRender();
            result = true;
        }
        return result;
    }

    @Override
    public boolean touchMove(float x, float y, float time) {
        boolean result = false;
        if(this.mRenderer != null) {
            this.mRenderer.touchMove(x, y, time);
            this.requestRender();
            result = true;
        }
        return result;
    }

    @Override
    public void touchUp(float x, float y, float time) {
        if (mRenderer != null) {
            mRenderer.touchUp(x, y, time);
            requestRender();
        }
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        // Delegates straight to the renderer, which passes the event on to its Listener.
        return mRenderer.handleHoverEvent(event);
    }
}
