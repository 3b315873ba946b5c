/*
 * GL ES 2.0 helpers shared by the render passes: texture setup, shader program building,
 * interleaved vertex drawing and direct float buffers. The render passes link
 * EXTERNAL_TEXTURE_FRAGMENT against their own vertex shaders with createProgram. They lay out
 * vertices with floatBuffer and draw them with drawVertices, which expects the aPosition and
 * aTexCoord attribute names and the uTexture sampler those shaders use. Every call acts on the GL
 * context current on the calling thread.
 */
package com.rd.live.ijk.util;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GlUtil {
    private static final String TAG = "GlUtil";

    /**
     * Fragment shader that samples the video's external texture at vTexCoord.
     */
    public static final String EXTERNAL_TEXTURE_FRAGMENT =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES uTexture;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(uTexture, vTexCoord);\n"
            + "}\n";

    /**
     * Makes an empty RGBA texture of the given size and returns its id.
     */
    public static int prepareTexture(int width, int height, Context context) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        // A null pixel pointer allocates width by height of storage without filling it.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        // Acts on the texture just bound, which setLinearClamp relies on.
        setLinearClamp(GLES20.GL_TEXTURE_2D);
        return textures[0];
    }

    /**
     * Applies to whatever texture is currently bound to target, so the caller must bind first.
     */
    public static void setLinearClamp(int target) {
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * Compiles and links a program; returns 0 when a shader does not compile or the program does
     * not link (as without a current GL context).
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        // A shader that fails to compile is still attached; the link status check below is what
        // reports the failure.
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "link failed: " + GLES20.glGetProgramInfoLog(program));
            return 0;
        }
        return program;
    }

    /**
     * Logs a compile error but still returns the shader handle, leaving createProgram to detect
     * the failure at link time.
     */
    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /**
     * Draws count vertices of interleaved positions (positionSize floats) and texture coordinates
     * (2 floats) through the program's aPosition and aTexCoord attributes.
     */
    public static void drawVertices(int program, FloatBuffer vertices, int positionSize, int mode,
                                    int count) {
        // Bytes per vertex: 3 position floats plus 2 texture floats gives 20; 2 plus 2 gives 16.
        int stride = (positionSize + 2) * 4;
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        // The buffer's position sets where each attribute pointer starts, so it is set to 0 for
        // positions and then to positionSize floats in for texture coordinates.
        vertices.position(0);
        GLES20.glVertexAttribPointer(position, positionSize, GLES20.GL_FLOAT, false, stride, vertices);
        vertices.position(positionSize);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, stride, vertices);
        // The arrays are enabled only for this draw and disabled afterwards, so no attribute stays
        // enabled for the next program.
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glDrawArrays(mode, 0, count);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    public static FloatBuffer floatBuffer(float[] values) {
        // GL reads client arrays from direct, native-order memory; each float takes 4 bytes.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewound after filling, so readers start at the first value.
        buffer.put(values).position(0);
        return buffer;
    }
}
