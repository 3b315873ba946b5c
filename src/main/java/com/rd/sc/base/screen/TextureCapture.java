/*
 * Captures the screen into a texture through the native capture process. The constructor registers
 * failReceiver at once. startCapture stores the callback, starts the process, sets the size,
 * allocates a video buffer from the rotated platform size and starts a CaptureTask whose prepare
 * hands its surfaceTexture to native capture. Failures of the process, size and task steps are
 * broadcast with the fail action, which failReceiver turns into callback.onPushFailed. stopCapture
 * stops native capture, runs the base stop and unregisters the receiver.
 */
package com.rd.sc.base.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.rd.sc.base.capture.CaptureManager;
import com.rd.sc.base.settings.CaptureInfo;
import com.rd.sc.base.utils.NativeUtil;
import com.rd.sc.base.utils.SysUtil;

public class TextureCapture extends ScreenCaptureBase {

    /**
     * Shadows the base callback. failReceiver reads this field, which startCapture sets; a fail
     * broadcast before that is ignored.
     */
    private CaptureCallback callback;

    public TextureCapture(Context context, CaptureManager.CaptureListener listener) {
        super(context, listener);
        // Registered at construction, before any start; only stopCapture unregisters it.
        this.context.registerReceiver(failReceiver, new IntentFilter("\u63a8\u6d41\u5931\u8d25"));
        failReceiverRegistered = true;
    }

    /**
     * 开始采集
     *
     * @param info 采集信息
     *
     * @return true成功， 否则失败
     */
    @Override
    public boolean startCapture(CaptureInfo info, CaptureCallback callback) {
        this.callback = callback;

        if (!startProcess()) {
            context.sendBroadcast(createFailIntent());
            return false;
        }

        if (!NativeUtil.setCaptureSize(info.getVideoDefinition())) {
            context.sendBroadcast(createFailIntent());
            return false;
        }


        int rotation = SysUtil.getDisplayRotation(context);  //rotation index
        // An odd rotation index counts as landscape and swaps the platform width and height. For
        // example, index 1 with a 1080x1920 platform size gives a 1920x1080 capture.
        boolean isLandscape = rotation % 2 == 1;
        //platform size
        int captureWidth = isLandscape ? NativeUtil.getHeight() : NativeUtil.getWidth();
        int captureHeight = isLandscape ? NativeUtil.getWidth() : NativeUtil.getHeight();
        //get size
        NativeUtil.getSize();
        int pix = NativeUtil.getPixFmt();

        // The buffer size is 8 times the pixel count; for example, 1920x1080 gives 16,588,800.
        // This failure calls listener.onFailed instead of broadcasting.
        if (!NativeUtil.genVideoBuffer(8 * captureWidth * captureHeight, NativeUtil.getRate(), pix, info.getFps())) {
            listener.onFailed();
            return false;
        }

        // prepare runs inside CaptureTask with its surfaceTexture. Failures there are reported
        // later by broadcast, after startCapture has already returned true.
        new CaptureTask(captureWidth, captureHeight) {
            @Override
            public boolean prepare() {
                if (!NativeUtil.setTexture(surfaceTexture)) {
                    return false;
                }
                // Uses mode 1, where NativeCapture passes 0.
                return NativeUtil.startVideoCapture(1);
            }

            @Override
            public void onFailed() {
                TextureCapture.this.context.sendBroadcast(TextureCapture.this.createFailIntent());
            }
        }.start();

        return true;
    }

    /**
     * 停止采集
     *
     * @param success 为true时同时停止编码器
     *
     * @return 编码器停止成功时为true，否则为false
     */
    @Override
    public boolean stopCapture(boolean success) {
        // Native capture is stopped only while it reports recording, and before the base stop ends
        // the encoder and the process.
        if (NativeUtil.isRecording()) {
            NativeUtil.stopVideoCapture();
        }
        boolean result = super.stopCapture(success);
        if (failReceiverRegistered) {
            context.unregisterReceiver(failReceiver);
            failReceiverRegistered = false;
        }
        return result;
    }

    private BroadcastReceiver failReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (callback != null && intent.getAction().equals("\u63a8\u6d41\u5931\u8d25")) {
                callback.onPushFailed();
            }
        }
    };

    /**
     * Guards unregisterReceiver, so repeated stopCapture calls unregister only once.
     */
    private boolean failReceiverRegistered = false;
}
