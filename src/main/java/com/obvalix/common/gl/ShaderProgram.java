/*
 * Compiles and links a vertex shader and a fragment shader, read as UTF-8 text from raw resources,
 * into one program. After linking it caches the two attribute locations and points the texture
 * sampler at unit 0. Sprites call use() before they send uniforms, because GL applies uniform
 * values to the program that is current. All calls need a current GL context.
 */
package com.obvalix.common.gl;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * A GLES 2 program built from two raw resources. Its shaders name the vertex attributes
 * aPosition and aTexCoord, and the texture uTexture, read from unit 0.
 */
public class ShaderProgram {
    private static final String TAG = "ShaderProgram";
    private final Context context;
    private int id;
    private int positionHandle;
    private int texCoordHandle;

    /**
     * The flag is not used: programs are always compiled from their sources.
     */
    public ShaderProgram(Context context, boolean binary) {
        this.context = context;
    }

    /**
     * Compiles and links the two shaders, logging the info log of a step that fails.
     */
    public void load(int vertexShader, int fragmentShader) {
        // A failed compile or link is only logged and never thrown. The program id stays set, and
        // the handles that are looked up may then be -1.
        id = GLES20.glCreateProgram();
        GLES20.glAttachShader(id, compile(GLES20.GL_VERTEX_SHADER, vertexShader));
        GLES20.glAttachShader(id, compile(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
        GLES20.glLinkProgram(id);
        int[] status = new int[1];
        GLES20.glGetProgramiv(id, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "link failed: " + GLES20.glGetProgramInfoLog(id));
        }
        // Attribute locations are fixed at link time, so they can only be read once glLinkProgram
        // has run.
        positionHandle = GLES20.glGetAttribLocation(id, "aPosition");
        texCoordHandle = GLES20.glGetAttribLocation(id, "aTexCoord");
        // The program must be current before glUniform1i, or the sampler value would go to
        // whichever program was in use before.
        use();
        GLES20.glUniform1i(getUniformLocation("uTexture"), 0);
    }

    /**
     * Returns the shader even when compiling fails. The log line names the failing resource by its
     * entry name, so the error can be matched to its file.
     */
    private int compile(int type, int resource) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, read(resource));
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, context.getResources().getResourceEntryName(resource) + ": "
                    + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    private String read(int resource) {
        try (InputStream in = context.getResources().openRawResource(resource)) {
            // readAllBytes reads the whole resource; an IOException is rethrown as
            // UncheckedIOException, so load() does not declare it.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void use() {
        GLES20.glUseProgram(id);
    }

    public int getUniformLocation(String name) {
        return GLES20.glGetUniformLocation(id, name);
    }

    public int getPositionHandle() {
        return positionHandle;
    }

    public int getTexCoordHandle() {
        return texCoordHandle;
    }
}
