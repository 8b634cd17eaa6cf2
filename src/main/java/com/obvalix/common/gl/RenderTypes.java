/*
 * Gathers the enums that sprites are configured with, plus the eye distance that belongs to each
 * depth level.
 */
package com.obvalix.common.gl;

/**
 * The kinds that sprites are set up with.
 */
public final class RenderTypes {
    private RenderTypes() {
    }

    public enum BlendMode {
        TRANPARENT
    }

    public enum Projection {
        FRUSTUM,
        ORTHO
    }

    public enum Shape {
        PLANE,
        PLANE_MESH
    }

    /**
     * How far a sprite's camera stands from the z = 0 plane; a lower level lies further back.
     */
    public enum Depth {
        DEFAULT_DEPTH,
        LOW_LEVEL_DEPTH;

        public static float toZ(Depth depth) {
            // Every level other than LOW_LEVEL_DEPTH maps to 10, so DEFAULT_DEPTH puts the eye at
            // z = 10.
            return depth == LOW_LEVEL_DEPTH ? 20.0f : 10.0f;
        }
    }
}
