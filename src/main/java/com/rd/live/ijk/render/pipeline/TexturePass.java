/*
 * Draws the external video texture as a flat quad fitted inside the view, letterboxed or
 * pillarboxed to keep the video's aspect ratio. setSize (video) and resize (view) each store their
 * dimensions and recompute the two-element scale. draw uploads that scale as uScale, which shrinks
 * the full-screen quad in the vertex shader. create must run on a GL context before draw, because
 * draw uses the program it links.
 */
package com.rd.live.ijk.render.pipeline;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.rd.live.ijk.util.GlUtil;

import java.nio.FloatBuffer;

/**
 * Plane mode: draws the video texture flat, fitted inside the view with the video's aspect ratio.
 */
public class TexturePass implements RenderPass {
    private static final String VERTEX = "attribute vec2 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "uniform vec2 uScale;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = vec4(aPosition * uScale, 0.0, 1.0);\n"
            + "  vTexCoord = aTexCoord;\n"
            + "}\n";
    /**
     * Four x, y, u, v vertices for a triangle strip covering clip space; v is 1 at y = -1, so the
     * texture's first row lands at the top.
     */
    private static final FloatBuffer QUAD = GlUtil.floatBuffer(new float[] {
            -1, -1, 0, 1, 1, -1, 1, 1, -1, 1, 0, 0, 1, 1, 1, 0});

    private final int textureUnit;
    private int program;
    private int videoWidth, videoHeight, viewWidth, viewHeight;
    /**
     * Shared live with getScale callers; updateScale rewrites it in place.
     */
    private final float[] scale = {1f, 1f};

    /**
     * @param textureUnit the texture unit that the video texture is bound to
     */
    public TexturePass(Context context, int textureUnit) {
        this.textureUnit = textureUnit;
    }

    public void setSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        updateScale();
    }

    @Override
    public void create() {
        program = GlUtil.createProgram(VERTEX, GlUtil.EXTERNAL_TEXTURE_FRAGMENT);
    }

    @Override
    public void resize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        updateScale();
    }

    /**
     * The side that fits keeps scale 1; the other shrinks by the ratio of the aspect ratios.
     */
    private void updateScale() {
        scale[0] = 1f;
        scale[1] = 1f;
        // Until both sizes are known, the scale stays 1, 1 and the quad fills the whole view.
        if (videoWidth <= 0 || videoHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        float videoAspect = (float) videoWidth / videoHeight;
        float viewAspect = (float) viewWidth / viewHeight;
        // Example: a 1920x1080 video (aspect 1.778) in a 1080x1920 view (0.5625) takes this
        // branch, so height scales to 0.5625 / 1.778 ≈ 0.316 while width stays 1.
        if (videoAspect > viewAspect) {
            scale[1] = viewAspect / videoAspect;
        } else {
            scale[0] = videoAspect / viewAspect;
        }
    }

    /**
     * Returns the field itself, so a later setSize or resize changes what the caller holds.
     */
    public float[] getScale() {
        return scale;
    }

    @Override
    public int draw(int textureId) {
        GLES20.glUseProgram(program);
        // The sampler uniform below must name the same unit that the texture is bound to here.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureUnit);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), textureUnit);
        GLES20.glUniform2fv(GLES20.glGetUniformLocation(program, "uScale"), 1, scale, 0);
        GlUtil.drawVertices(program, QUAD, 2, GLES20.GL_TRIANGLE_STRIP, 4);
        // Hands the input texture on unchanged, so the next pass reads the same video frame.
        return textureId;
    }
}
