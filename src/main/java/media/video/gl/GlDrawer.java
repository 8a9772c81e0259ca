/*
 * Draws an external texture, such as a camera frame, as a full-viewport quad with a GLES 2 program
 * that the constructor compiles and links. Callers set the model-view-projection matrix with
 * setMatrix (identity until then) and pass each frame's texture matrix to draw, while initTex and
 * deleteTex create and free the texture itself. The program belongs to the EGL context that was
 * current when the drawer was built.
 */
package media.video.gl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws an external OES texture (a camera frame) over the whole viewport with a GLES 2 program.
 * Every call must run on a thread whose EGL context is current.
 */
public class GlDrawer {

    /**
     * The vertex shader places each vertex with uMVPMatrix and maps its texture coordinate through
     * uTexMatrix, keeping only x and y.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "attribute highp vec4 aPosition;\n"
            + "attribute highp vec4 aTextureCoord;\n"
            + "varying highp vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_Position = uMVPMatrix * aPosition;\n"
            + "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n"
            + "}\n";
    /**
     * Sampling a samplerExternalOES needs the GL_OES_EGL_image_external extension, which the first
     * line requires.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "varying highp vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";
    // A triangle strip covering the viewport, and the texture corner for each vertex.
    private static final float[] VERTICES = {-1, -1, 1, -1, -1, 1, 1, 1};
    /**
     * Pairs with VERTICES in order, so the viewport's bottom-left corner samples texture (0,0)
     * before the texture matrix applies.
     */
    private static final float[] TEX_COORDS = {0, 0, 1, 0, 0, 1, 1, 1};

    /**
     * Direct, native-order buffers, since GL reads the vertex data from native memory when
     * glDrawArrays runs.
     */
    private final FloatBuffer vertices = asBuffer(VERTICES);
    private final FloatBuffer texCoords = asBuffer(TEX_COORDS);
    private final float[] mvpMatrix = new float[16];
    private int program;
    /**
     * Looked up once after linking; a name the program lacks gives -1.
     */
    private final int positionLoc, texCoordLoc, mvpMatrixLoc, texMatrixLoc;

    public GlDrawer() {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        positionLoc = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordLoc = GLES20.glGetAttribLocation(program, "aTextureCoord");
        mvpMatrixLoc = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        texMatrixLoc = GLES20.glGetUniformLocation(program, "uTexMatrix");
        // Identity until setMatrix is called, so draw covers the viewport unchanged.
        Matrix.setIdentityM(mvpMatrix, 0);
    }

    /**
     * Sets the model-view-projection matrix that later draws use (16 floats from offset).
     */
    public void setMatrix(final float[] matrix, final int offset) {
        // Copies 16 floats from offset, so the caller's array may change afterwards without
        // affecting later draws.
        System.arraycopy(matrix, offset, mvpMatrix, 0, 16);
    }

    /**
     * Draws the OES texture texId, its coordinates transformed by texMatrix (as SurfaceTexture gives it).
     */
    public void draw(final int texId, final float[] texMatrix) {
        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(mvpMatrixLoc, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false, texMatrix, 0);
        // Two floats per vertex with a stride of 8 bytes (2 × 4), matching the packed arrays.
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 8, vertices);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 8, texCoords);
        GLES20.glEnableVertexAttribArray(positionLoc);
        GLES20.glEnableVertexAttribArray(texCoordLoc);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Binds on unit 0, where sTexture samples because its uniform is never set and so keeps
        // its default of 0.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId);
        // Four vertices as a strip make two triangles that cover the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Unbinds texture and program so other drawing in this context does not inherit them.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glUseProgram(0);
    }

    public void release() {
        // Needs the same context current; program is then reset to 0.
        GLES20.glDeleteProgram(program);
        program = 0;
    }

    /**
     * Creates an external OES texture for a SurfaceTexture to fill.
     */
    public static int initTex() {
        final int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex[0]);
        // External textures allow only CLAMP_TO_EDGE wrapping and no mipmaps, so LINEAR is used
        // for both filters.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        return tex[0];
    }

    public static void deleteTex(final int texId) {
        // Must run with the context that created texId, or one sharing with it, current.
        GLES20.glDeleteTextures(1, new int[] {texId}, 0);
    }

    private static int loadShader(final int type, final String source) {
        final int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static FloatBuffer asBuffer(final float[] values) {
        // At 4 bytes per float the 8 vertex floats take 32 bytes; flip rewinds to position 0 so GL
        // reads from the start.
        final FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).flip();
        return buffer;
    }
}
