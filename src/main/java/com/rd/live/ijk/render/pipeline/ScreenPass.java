package com.rd.live.ijk.render.pipeline;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.rd.live.ijk.util.GlUtil;

/**
 * First pass of the chain: the external texture that the player decodes into, through the
 * SurfaceTexture made on it. Each draw latches the newest video frame.
 */
public class ScreenPass implements RenderPass {
    private final SourceRenderer renderer = new SourceRenderer();

    public ScreenPass(Context context) {
    }

    public SourceRenderer getRenderer() {
        return renderer;
    }

    public SurfaceTexture getSurfaceTexture() {
        return renderer.surfaceTexture;
    }

    @Override
    public void create() {
        renderer.create();
    }

    @Override
    public void resize(int width, int height) {
        renderer.surfaceTexture.setDefaultBufferSize(width, height);
    }

    @Override
    public int draw(int textureId) {
        renderer.surfaceTexture.updateTexImage();
        return renderer.textureId;
    }

    /**
     * Owns the external texture; a new GL context gets a new texture and SurfaceTexture.
     */
    public static class SourceRenderer {
        private int textureId;
        private SurfaceTexture surfaceTexture;

        public int getTextureId() {
            return textureId;
        }

        void create() {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            textureId = textures[0];
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
            GlUtil.setLinearClamp(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
            surfaceTexture = new SurfaceTexture(textureId);
        }
    }
}
