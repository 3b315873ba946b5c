package com.rd.sc.base.screen;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

/**
 * Pre-Lollipop texture capture: a thread that owns the GL texture the capture draws into. It makes
 * the texture, runs prepare() with it and calls onFailed() when prepare() returns false.
 */
abstract class CaptureTask extends Thread {
    protected final int width;
    protected final int height;
    /**
     * The capture's texture, as NativeUtil.setTexture takes it.
     */
    protected SurfaceTexture surfaceTexture;

    CaptureTask(int width, int height) {
        super("CaptureTask");
        this.width = width;
        this.height = height;
    }

    public abstract boolean prepare();

    public abstract void onFailed();

    @Override
    public void run() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR);
        surfaceTexture = new SurfaceTexture(textures[0]);
        surfaceTexture.setDefaultBufferSize(width, height);
        if (!prepare()) {
            onFailed();
        }
    }
}
