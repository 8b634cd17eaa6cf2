/*
 * A Robolectric GLES20 shadow that turns GL calls into records the tests can query. Sources are
 * kept per shader and then joined per program when shaders are attached. Every name looked up gets
 * a fake location unique to its program and name. Uniform writes are stored under the same
 * "program name" key, and each draw records the texture bound last.
 */
package com.obvalix.whitehole.effect;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Robolectric's GLES20 shadow, also recording what the sprites hand to GL: the shaders' sources
 * by program, the names looked up, the uniform values sent, and the texture bound at each draw.
 */
@Implements(GLES20.class)
public class RecordingGLES20 extends ShadowGLES20 {
    /**
     * These maps are static and outlive a test, which is why setUp calls clear() first.
     */
    static final Map<Integer, String> shaderSources = new HashMap<>();
    static final Map<Integer, String> programSources = new HashMap<>();
    static final Map<Integer, Set<String>> lookedUp = new HashMap<>();
    static final Map<String, float[]> uniforms = new HashMap<>();
    static final List<Integer> drawnTextures = new ArrayList<>();
    private static final List<String> locations = new ArrayList<>();
    /**
     * This holds the last texture bound to any target on any unit.
     */
    private static int boundTexture;

    static void clear() {
        shaderSources.clear();
        programSources.clear();
        lookedUp.clear();
        uniforms.clear();
        drawnTextures.clear();
        locations.clear();
    }

    /**
     * The last values sent to a uniform of the program whose shaders declare it and mention marker.
     */
    static float[] uniform(String marker, String name) {
        // This returns the values from the first program whose sources contain the marker, so the
        // marker should occur in only one program. It returns null when no program matches or when
        // the uniform was never set.
        for (Map.Entry<Integer, String> program : programSources.entrySet()) {
            if (program.getValue().contains(marker)) {
                return uniforms.get(program.getKey() + " " + name);
            }
        }
        return null;
    }

    @Implementation
    protected static void glShaderSource(int shader, String source) {
        shaderSources.put(shader, source);
    }

    @Implementation
    protected static void glAttachShader(int program, int shader) {
        // merge concatenates the sources in attach order. A vertex shader attached first, followed
        // by a fragment shader, gives one string holding both.
        programSources.merge(program, shaderSources.get(shader), String::concat);
    }

    @Implementation
    protected static int glGetAttribLocation(int program, String name) {
        return locate(program, name);
    }

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        return locate(program, name);
    }

    /**
     * Attribute and uniform lookups share one numbering. The same program and name always get the
     * same location, and the same name in another program gets a different one.
     */
    private static int locate(int program, String name) {
        lookedUp.computeIfAbsent(program, p -> new TreeSet<>()).add(name);
        String key = program + " " + name;
        if (!locations.contains(key)) {
            locations.add(key);
        }
        // Locations start at 1 and are never 0 or -1. A location that was never handed out, such
        // as -1, makes locations.get throw, so stray uniform writes fail loudly.
        return locations.indexOf(key) + 1;
    }

    @Implementation
    protected static void glUniform1f(int location, float x) {
        // The location is mapped back to its "program name" key, and only the latest value is
        // kept.
        uniforms.put(locations.get(location - 1), new float[] {x});
    }

    @Implementation
    protected static void glUniform2f(int location, float x, float y) {
        uniforms.put(locations.get(location - 1), new float[] {x, y});
    }

    @Implementation
    protected static void glBindTexture(int target, int texture) {
        boundTexture = texture;
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        // Both draw calls record a texture, whether or not an index buffer is used.
        drawnTextures.add(boundTexture);
    }

    @Implementation
    protected static void glDrawElements(int mode, int count, int type, Buffer indices) {
        drawnTextures.add(boundTexture);
    }
}
