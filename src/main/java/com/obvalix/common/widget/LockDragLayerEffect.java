/*
 * Declares the callback through which the host reports back to a lock-screen drag-layer effect.
 */
package com.obvalix.common.widget;

/**
 * An effect on the lock screen's drag layer.
 */
public interface LockDragLayerEffect {
    /**
     * Called by the host once it has done what the effect asked of it.
     */
    interface Callback {
        void onDone();
    }
}
