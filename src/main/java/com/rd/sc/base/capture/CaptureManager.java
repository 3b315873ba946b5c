/*
 * Picks a screen-capture backend from the capture mode in CaptureInfo, starts it, and passes its
 * events to a CaptureListener as numbered messages through CaptureHandler. When CoreUtils.hasL()
 * is true, the mode is forced to 2, which maps to MediaProjectionCapture and reports its start
 * later through the CaptureCallback. Modes 0 and 1 start on a background thread. Once the backend
 * starts, a further thread runs NativeUtil.startRecording, and its return value decides between
 * onCompleted and onFailed. The callback threads and the encoding thread share the volatile
 * stopRequested flag, so a stop that ends recording early is not reported as a failure.
 */
package com.rd.sc.base.capture;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.sc.base.screen.MediaProjectionCapture;
import com.rd.sc.base.screen.NativeCapture;
import com.rd.sc.base.screen.ScreenCaptureBase;
import com.rd.sc.base.screen.TextureCapture;
import com.rd.sc.base.settings.CaptureInfo;
import com.rd.sc.base.utils.ErrorCallback;
import com.rd.sc.base.utils.NativeUtil;

public class CaptureManager {
    /**
     * The same listener is also handed to the backend constructor in doCapture, besides receiving
     * the messages relayed by CaptureHandler.
     */
    public interface CaptureListener {
        void onCompleted();// 所有的录制已完成，可以进行进行保存。

        void onStarted();

        /**
         * 发生错误
         *
         * @param errorNO
         * @param msg
         */
        void onError(int errorNO, String msg);

        @Deprecated
        void onFailed();

        void onRootDenied();

        void onStreamFailed();

        void onReleased();
    }

    private CaptureListener listener;
    /**
     * The Handler is created with the constructing thread's Looper, so every listener call relayed
     * here runs on that thread. Constructing a CaptureManager on a thread without a Looper throws.
     */
    private CaptureHandler handler = new CaptureHandler();
    private ScreenCaptureBase capture;
    private Context context;
    /**
     * Holds the mode of the current backend; doCapture compares it with the requested mode to
     * decide whether the existing backend can be reused.
     */
    private int screenType;
    private boolean enabled = false;
    private boolean audioEnabled = false;

    /**
     * 视频采集的管理类。
     *
     * @param context
     * @param enable      is screen-capture enabled
     * @param audioEnable is audio record enabled。
     */
    public CaptureManager(Context context, boolean enable, boolean audioEnable) {
        this.context = context;
        this.enabled = enable;
        this.audioEnabled = audioEnable;
    }

    /**
     * 开始屏幕和麦克风录制
     *
     * @param info
     */
    public void startCapture(final CaptureInfo info, CaptureListener listener,
                             final ErrorCallback errorCallback) {
        this.listener = listener;
        if (CoreUtils.hasL()) {//5.0以上就不要设置其他的模式了。
            // Any other mode is overwritten in the caller's CaptureInfo object itself, so the
            // forced value of 2 persists after this call.
            if (info.getCaptureMode() != 2) {
                info.setCaptureMode(2);
                LogUtil.e("CaptureManager", "Android 5.0  Force CaptureInfo.CAPTURE_LL Mode");
            }
        }
        // 非MediaProjection方式在后台线程采集
        if (2 != info.getCaptureMode()) {
            new Thread() {
                public void run() {
                    doCapture(info, listener, errorCallback);
                };
            }.start();
        } else {
            doCapture(info, listener, errorCallback);
        }
    }

    /**
     * Written by the capture callbacks and by doCapture, and read on the encoding thread, so
     * volatile keeps the latest value visible across these threads.
     */
    private volatile boolean stopRequested = false;

    private void doCapture(final CaptureInfo info, CaptureListener listener,
                           final ErrorCallback errorCallback) {
        this.listener = listener;
        // When capture is disabled, message 3 reaches onRootDenied and no backend is created.
        if (!enabled) {// 不使能录屏功能
            handler.sendEmptyMessage(3);
            return;
        }
        // A backend is reused only when one exists and the mode is unchanged. For example, mode 0
        // followed by mode 2 builds a new MediaProjectionCapture. An unknown mode sends message 0
        // (onFailed) and returns before starting anything.
        if (capture == null || screenType != info.getCaptureMode()) {// 使用不同的方式
            screenType = info.getCaptureMode();
            switch (screenType) {
                case 0:// Texture屏幕采集
                    capture = new TextureCapture(context, listener);
                    break;
                case 1:// 库采集
                    capture = new NativeCapture(context, listener);
                    break;
                case 2:// MediaProjection采集
                    capture = new MediaProjectionCapture(context, listener);
                    break;
                default:
                    handler.sendEmptyMessage(0);
                    return;
            }

        }
        // Cleared before each start, so a stop from an earlier run cannot hide a failure in this
        // one.
        stopRequested = false;
        boolean result = capture.startCapture(info,
                new ScreenCaptureBase.CaptureCallback() {
                    @Override
                    public void onStarted() {
                        stopRequested = false;
                        handler.sendEmptyMessage(8);
                    }

                    @Override
                    public void onStopped() {
                        // For non-MediaProjection captures, stopRequested is set before stopping
                        // native capture. A nonzero return from startRecording is then not
                        // reported as onFailed. onReleased follows 1000 ms later.
                        if (!isScreenCapture()) {
                            stopRequested = true;
                            if (NativeUtil.isRecording()) {
                                NativeUtil.stopVideoCapture();
                            }
                            stopCapture(true);
                            handler.sendEmptyMessageDelayed(-9, 1000);
                        } else {
                            // Dropping the MediaProjection backend means the next doCapture builds
                            // a fresh one.
                            capture = null;
                            handler.sendEmptyMessageDelayed(-9, 1000);
                        }
                    }

                    @Override
                    public void onCaptureFailed() {
                        // Message 0 reaches onFailed, and message 2 below reaches onStreamFailed.
                        handler.sendEmptyMessage(0);
                    }

                    @Override
                    public void onPushFailed() {
                        handler.sendEmptyMessage(2);
                    }
                });
        // 5.0是异步方式: MediaProjection reports its start later. The other captures start
        // encoding here.
        if (!isScreenCapture()) {
            // When the backend fails to start, this method returns without sending the listener
            // any message.
            if (!result) {
                stopRequested = false;
                return;
            }
            // onStarted is queued before the encoding thread starts, so it is handled ahead of any
            // completion or failure message from that thread.
            handler.sendEmptyMessage(8);
            new Thread() {
                public void run() {
                    // A return of 0 means recording finished and sends onCompleted. Any other
                    // return is reported as onFailed, unless a stop was requested first.
                    if (NativeUtil.startRecording(context, info, errorCallback) == 0) {
                        handler.sendEmptyMessage(1);
                    } else {
                        if (!stopRequested) {
                            // 如果不是手动停止导致的中止，则认为失败
                            handler.sendEmptyMessage(0);
                        }
                    }
                };
            }.start();
        }
    }

    private boolean isScreenCapture() {
        // False when capture is null, so pause and resume then go to the native encoder.
        return capture instanceof MediaProjectionCapture;
    }

    /**
     * 停止录制，完成后进行CaptureCallback回调。
     */
    public void stopCapture(boolean done) {
        if (capture != null) {
            // Does nothing when no backend has been created yet.
            capture.stopCapture(done);
        }
    }

    /**
     * 暂停
     */
    public boolean pauseCapture() {
        if (!isScreenCapture()) {
            // Any non-negative return from the native encoder counts as success, for both pause
            // here and continue in resumeCapture.
            return NativeUtil.pauseEncoder() >= 0;
        } else {
            // The cast holds because isScreenCapture() has just confirmed the type.
            return ((MediaProjectionCapture) capture).pauseCapture();
        }
    }

    /**
     * 继续
     */
    public boolean resumeCapture() {
        if (!isScreenCapture()) {
            return NativeUtil.continueEncoder() >= 0;
        } else {
            return ((MediaProjectionCapture) capture).resumeCapture();
        }
    }

    /**
     * Message codes: 0 onFailed, 1 onCompleted, 2 onStreamFailed, 8 onStarted, -9 onReleased,
     * 3 onRootDenied (capture not enabled). Other codes are ignored.
     */
    private class CaptureHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:// 出错
                    listener.onFailed();
                    break;
                case 1:// 完成
                    listener.onCompleted();
                    break;
                case 2:// 推流失败
                    listener.onStreamFailed();
                    break;
                case 8:// 已开始
                    listener.onStarted();
                    break;
                case -9:// 已释放
                    listener.onReleased();
                    break;
                case 3:// 未使能
                    listener.onRootDenied();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 录屏参数动态更新
     */
    public void updateCaptureParams(Bundle extras) {
        // Only the MediaProjection backend takes runtime extras; for other modes the Bundle is
        // ignored.
        if (capture instanceof MediaProjectionCapture) {
            ((MediaProjectionCapture) capture).setExtras(extras);
        }
    }

}
