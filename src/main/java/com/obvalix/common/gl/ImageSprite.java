/*
 * Lets a sprite's texture be replaced at any time by uploading a new bitmap through
 * Sprite.setBitmap.
 */
package com.obvalix.common.gl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obvalix.whitehole.effect.AlphaSprite;

/**
 * An AlphaSprite whose bitmap can be replaced while it is shown.
 */
public class ImageSprite extends AlphaSprite {

    public ImageSprite(Context context, boolean textured, boolean shaded, RenderTypes.BlendMode blendMode) {
        super(context, textured, shaded, blendMode);
    }

    /**
     * Uploads the bitmap as the new texture; the caller keeps the bitmap.
     */
    public void updateBitmap(Bitmap bitmap) {
        // Each call creates a new Texture, so it must run on the GL thread while a context is
        // current. The false flag leaves the bitmap unrecycled, so the caller can keep using it.
        setBitmap(bitmap, false);
    }
}
