/*
 * Pairs a shape's vertex, texture-coordinate and index buffers with a texture, a program and a
 * camera of its own. Setup runs in this order: setProjection, then setDepth, then setProgram, then
 * setShape and setBitmap. A subclass supplies initUniforms, updateTransform, which must push
 * glState and end in drawTransformed, and drawGeometry. Because drawTransformed pops the matrix
 * that updateTransform pushed, the stack stays balanced from frame to frame.
 */
package com.obvalix.common.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * A shape with a texture, a program and a camera. draw() uses the program and calls
 * updateTransform(), which places the sprite on the matrix stack and calls drawTransformed().
 * Sprites start hidden.
 */
public abstract class Sprite {
    protected RenderTypes.BlendMode blendType;
    protected Texture texture;
    protected ShaderProgram program;
    protected FloatBuffer vertexBuffer;
    protected FloatBuffer texCoordBuffer;
    protected ShortBuffer indexBuffer;
    protected boolean hasTexCoords;
    /**
     * Each sprite has its own camera, so sprites at different depths can share one frame.
     */
    protected final Camera camera = new Camera();
    protected RenderTypes.Depth depthLevel = RenderTypes.Depth.DEFAULT_DEPTH;
    protected int viewWidth;
    protected int viewHeight;
    /**
     * This is the sprite's model matrix stack, which starts as the identity.
     */
    protected final GLState glState = new GLState();
    private final float[] mvpMatrix = new float[16];
    private int mvpMatrixLocation = -1;
    private boolean visible = false;

    /**
     * Only textured is used: no sprite here is shaded.
     */
    public Sprite(Context context, boolean textured, boolean shaded, RenderTypes.BlendMode blendMode) {
        hasTexCoords = textured;
        blendType = blendMode;
    }

    public abstract void drawGeometry();

    public abstract void updateTransform();

    protected abstract void initUniforms();

    /**
     * The view size is kept in pixels for subclasses; for example, HoleSprite uses it to centre
     * itself. The camera is not updated here but only by setDepth.
     */
    public void setProjection(RenderTypes.Projection projection, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        camera.setProjection(projection, width, height);
    }

    public void setDepth(RenderTypes.Depth depth) {
        depthLevel = depth;
        // The eye sits over the origin at the depth's distance. Running update() here is what
        // applies the projection that setProjection recorded.
        camera.setEye(0.0f, 0.0f, RenderTypes.Depth.toZ(depth));
        camera.update();
    }

    public void setProgram(ShaderProgram program) {
        this.program = program;
        // uMVPMatrix is looked up before initUniforms, so a subclass's own lookups can rely on the
        // program already being set.
        mvpMatrixLocation = program.getUniformLocation("uMVPMatrix");
        initUniforms();
    }

    public void setBitmap(Bitmap bitmap, boolean recycle) {
        texture = new Texture(bitmap, GLES20.GL_CLAMP_TO_EDGE, recycle);
    }

    public Texture getTexture() {
        return texture;
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
    }

    /**
     * A width x height pixel rectangle centred (x, y) pixels from the sprite's origin, y up, with
     * texture row 0 at its top. PLANE is four corners in triangle-strip order; PLANE_MESH is a grid
     * of divisions x divisions cells in indexBuffer, two counter-clockwise triangles a cell.
     */
    public void setShape(RenderTypes.Shape shape, float x, float y, float width, float height, int divisions) {
        // divisions is ignored for PLANE and must be at least 1 for PLANE_MESH, since u and v
        // divide by cells.
        int cells = shape == RenderTypes.Shape.PLANE ? 1 : divisions;
        // There is one vertex more per side than there are cells. With divisions = 2, side is 3,
        // giving 9 vertices.
        int side = cells + 1;
        vertexBuffer = floatBuffer(side * side * 3);
        texCoordBuffer = floatBuffer(side * side * 2);
        for (int row = 0; row < side; row++) {
            for (int column = 0; column < side; column++) {
                float u = (float) column / cells;
                float v = (float) row / cells;
                // The centre of the grid maps to (x, y). For example, the first vertex of a 100 x
                // 50 rectangle at (0, 0) is (-50, -25) pixels, which is (-0.5, -0.25) in GL units.
                vertexBuffer.put(RenderUtil.toGL(x + (u - 0.5f) * width));
                vertexBuffer.put(RenderUtil.toGL(y + (v - 0.5f) * height));
                vertexBuffer.put(0.0f);
                texCoordBuffer.put(u);
                texCoordBuffer.put(1.0f - v);
            }
        }
        // The puts moved each position to the end. GL reads a buffer from its current position, so
        // both buffers are rewound.
        vertexBuffer.position(0);
        texCoordBuffer.position(0);
        if (shape == RenderTypes.Shape.PLANE_MESH) {
            // Each cell needs 6 short indices of 2 bytes, which is 12 bytes. Indices are sent as
            // unsigned shorts, so the vertex count side * side must stay within 65536, which means
            // divisions can be at most 255.
            indexBuffer = ByteBuffer.allocateDirect(cells * cells * 12).order(ByteOrder.nativeOrder()).asShortBuffer();
            for (int row = 0; row < cells; row++) {
                for (int column = 0; column < cells; column++) {
                    // corner is the cell's lower-left vertex. corner + side is the vertex directly
                    // above it, one row further on.
                    int corner = row * side + column;
                    indexBuffer.put(new short[] {(short) corner, (short) (corner + 1), (short) (corner + side),
                            (short) (corner + side), (short) (corner + 1), (short) (corner + side + 1)});
                }
            }
            indexBuffer.position(0);
        }
    }

    private static FloatBuffer floatBuffer(int floats) {
        // GL reads native memory, so the buffer has to be direct and in native byte order, at 4
        // bytes per float.
        return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    public void show() {
        visible = true;
    }

    public void hide() {
        visible = false;
    }

    public void draw() {
        if (visible) {
            // The program is made current before updateTransform, because the uniforms that
            // subclasses send there go to the current program.
            program.use();
            updateTransform();
        }
    }

    /**
     * Sends the camera and the top of the matrix stack as uMVPMatrix, draws, and pops the matrix
     * that updateTransform pushed.
     */
    protected void drawTransformed() {
        // The camera's view-projection is multiplied by the model matrix from the top of the
        // stack.
        Matrix.multiplyMM(mvpMatrix, 0, camera.getViewProjection(), 0, glState.getMatrix(), 0);
        GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvpMatrix, 0);
        drawGeometry();
        // This pop undoes the push in updateTransform, which is why every updateTransform must
        // push exactly once before it calls here.
        glState.popMatrix();
    }
}
