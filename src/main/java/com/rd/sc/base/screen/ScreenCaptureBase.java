/*
 * Base for the capture modes: it holds the context, listener and callback, and provides
 * startProcess and a default stopCapture for the native capture process. startProcess starts the
 * process only when SysUtil reports it is not running, then connects to the native service.
 * stopCapture optionally stops the encoder, destroys the process it started and kills the capture
 * program. stopReceiver and createFailIntent share one action string, so a failure broadcast from
 * anywhere reaches callback.onPushFailed.
 */
package com.rd.sc.base.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rd.sc.base.capture.CaptureManager;
import com.rd.sc.base.settings.CaptureInfo;
import com.rd.sc.base.utils.Logger;
import com.rd.sc.base.utils.NativeUtil;
import com.rd.sc.base.utils.SysUtil;

/**
 * 录屏功能基类
 */
public abstract class ScreenCaptureBase {

    /**
     * 启动视频采集程序进程
     */
    private Process process;

    /**
     * 上下文句柄
     */
    protected Context context;

    /**
     * 监听器
     */
    protected CaptureManager.CaptureListener listener;

    /**
     * Capture callback object
     */
    protected CaptureCallback callback;

    /**
     * 接口组件：采集回调
     */
    public static interface CaptureCallback {

        /**
         * 采集已开始
         */
        public void onStarted();

        /**
         * 采集已停止
         */
        public void onStopped();

        /**
         * 采集失败
         */
        public void onCaptureFailed();

        /**
         * 推流失败
         */
        public void onPushFailed();
    }

    /**
     * 构造函数
     */
    public ScreenCaptureBase(Context context, CaptureManager.CaptureListener listener) {

        // The Logger tag is set from the concrete subclass name, for example TextureCapture.
        this.context = context;
        this.listener = listener;
        Logger.setTag(this.getClass().getSimpleName());
    }

    /**
     * 设置采集回调接口对象
     */
    public void setCallback(CaptureCallback callback) {

        this.callback = callback;
    }

    /**
     * 开始采集
     *
     * @param info 采集信息
     *
     * @return true成功， 否则失败
     */
    public abstract boolean startCapture(CaptureInfo info, CaptureCallback callback);

    /**
     * 停止采集
     *
     * @param success 为true时同时停止编码器
     *
     * @return 编码器停止成功时为true，否则为false
     */
    public boolean stopCapture(boolean success) {

        // result stays false when success is false, so the return value reports only the encoder
        // stop.
        boolean result = false;
        if (success){
            result = NativeUtil.stopEncoder();
        }
        // Process cleanup runs whether or not the encoder stopped. killVideoCap runs even when
        // this instance did not start the process, for example when startProcess found it already
        // running.
        try {
            if (null != process) {
                process.destroy();
                process = null;
            }
            SysUtil.killVideoCap(context);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return result;
    }

    /**
     * 启动采集的本机程序
     *
     * @return true成功， 否则失败
     */
    protected boolean startProcess() {

        // An already running process is reused and process stays null, so stopCapture skips
        // destroy for it.
        if (!SysUtil.isVideoCapRunning(context)) {
            try {
                process = SysUtil.startVideoCapProcess(context);
                if (process == null) {

                    // 后台进程启动失败
                    Logger.error("Failed to start capture process!");
                    return false;
                }
            } catch (Exception e) {
                Logger.error(e.getMessage());
                return false;
            }
        }

        // 连接Native服务
        boolean connected = NativeUtil.connectService();
        Logger.debug(this.toString(), "re---" + connected);

        return connected;
    }

    /**
     * Reads callback with no null check; MediaProjectionCapture registers this receiver only after
     * setCallback.
     */
    BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("\u63a8\u6d41\u5931\u8d25")) {
                callback.onPushFailed();
            }
        }
    };

    /**
     * Set by subclasses that register stopReceiver, so they unregister it only once.
     */
    protected boolean receiverRegistered = false;

    /**
     * Its action matches the filter of stopReceiver and of TextureCapture's failReceiver.
     */
    public Intent createFailIntent() {
        return new Intent("\u63a8\u6d41\u5931\u8d25");
    }


}
