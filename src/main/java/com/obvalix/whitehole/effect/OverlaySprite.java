/*
 * Gives the overlay square its own sprite type, so it can be told apart from the other
 * AlphaSprites.
 */
package com.obvalix.whitehole.effect;

import android.content.Context;

import com.obvalix.common.gl.RenderTypes;

/**
 * The solid-colour square at the icon, behind the lock-screen image, scaled with the hole.
 */
public class OverlaySprite extends AlphaSprite {

    /**
     * All behaviour comes from AlphaSprite unchanged.
     */
    public OverlaySprite(Context context, boolean textured, boolean shaded, RenderTypes.BlendMode blendMode) {
        super(context, textured, shaded, blendMode);
    }
}
