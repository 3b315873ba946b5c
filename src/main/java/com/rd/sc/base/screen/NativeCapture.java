/*
 * Starts screen capture through the native capture process. startCapture runs startProcess, then
 * sets the capture size and frame rate, creates the shared buffer and starts video capture mode 0.
 * It stops at the first step that fails and calls listener.onFailed. stopCapture keeps the base
 * behaviour unchanged.
 */
package com.rd.sc.base.screen;

import android.content.Context;

import com.rd.sc.base.capture.CaptureManager;
import com.rd.sc.base.settings.CaptureInfo;
import com.rd.sc.base.utils.NativeUtil;

/**
 * Android全屏录制的逻辑流程类
 */
public class NativeCapture extends ScreenCaptureBase {

    /**
     * 构造函数
     */
    public NativeCapture(Context context, CaptureManager.CaptureListener listener) {

        super(context, listener);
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

        // The callback argument is not stored, so the base callback keeps whatever setCallback
        // last set.
        if (!startProcess()) {
            listener.onFailed();
            return false;
        }

        if (!NativeUtil.setCaptureSize(info.getVideoDefinition())) {
            listener.onFailed();
            return false;
        }

        if (!NativeUtil.setFps(info.getFps())) {
            listener.onFailed();
            return false;
        }

        if (!NativeUtil.genSharedBuffer()) {
            listener.onFailed();
            return false;
        }

        if (!NativeUtil.startVideoCapture(0)) {
            listener.onFailed();
            return false;
        }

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

        return super.stopCapture(success);
    }
}
