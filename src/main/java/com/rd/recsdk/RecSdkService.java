/*
 * Runs screen recording as an Android service that writes either to a local file or to a live
 * stream, driven by start intents whose "com.rd.car.messageType" extra selects start, stop, pause,
 * resume or a custom notification. Starting checks RdAuth feature flags, picks the recorder type
 * from the save path, and hands the work to a CaptureManager. Capture callbacks and native error
 * codes come back through stateListener and jniListener. Outcomes reach the app as broadcasts on
 * "com.rd.recsdk.ACTION_MSG". The shared flags m_bRecording, m_bPausing and isStopByHand decide
 * whether a stream failure triggers a reconnect and whether a stop fully resets state.
 */
package com.rd.recsdk;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.rd.auth.LiveUtils;
import com.rd.auth.RdAuth;
import com.rd.sc.base.capture.CaptureManager;
import com.rd.sc.base.capture.CaptureManager.CaptureListener;
import com.rd.sc.base.settings.CaptureInfo;
import com.rd.sc.base.utils.ErrorCallback;
import com.rd.sc.base.utils.FileUtil;
import com.rd.sc.base.utils.Logger;
import com.rd.sc.base.utils.NativeUtil;
import com.rd.sc.base.utils.SysUtil;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 录屏逻辑处理service
 *
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class RecSdkService extends Service {

    /**
     * Tag used by logd and loge for every log line they write.
     */
    private static final String TAG = "RecSdkService";

    /**
     * 录制类型：SDK录屏
     */
    private final int RECORDER_LOCAL = 0;
    /**
     * 录制类型：JNI的RTMP
     */
    private final int RECORDER_RTMP = 1;
    /**
     * 录制类型：JNI的UID
     */
    private final int RECORDER_UID = 2;

    /**
     * Prepares capture resources through FileUtil.copyVideoCap; an IOException is only printed, so
     * the service still starts.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            FileUtil.copyVideoCap(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A new service instance starts as not stopped by hand, so stream failures may trigger
        // reconnects.
        isStopByHand = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is passed to the superclass default, which skips every command below.
        if (null == intent) {
            return super.onStartCommand(intent, flags, startId);
        }
        // An "auth_bundle" extra restarts capture with updated parameters and the last
        // CaptureInfo, bypassing the message-type dispatch.
        Bundle bundle = intent.getBundleExtra("auth_bundle");
        if (null != bundle) {
            isStopByHand = false;
            capMgr.updateCaptureParams(bundle);
            capMgr.startCapture(m_ciCurrent, stateListener, jniListener);
            return super.onStartCommand(intent, flags, startId);
        }
        // A missing type defaults to 0, which matches no branch and falls through to START_STICKY.
        int msgType = intent.getIntExtra("com.rd.car.messageType", 0);

        // 在执行消息处理前首先清理消息队列
        mhandler.removeMessages(MSG_ONPUSHFAILED);
        if (msgType == 5) { // 自定义通知
            m_ncSdkService = intent.getParcelableExtra("intent_extra_notification");
        } else if (msgType == 2) { // 开始录屏
            config = (RecSdkConfig) intent.getSerializableExtra("intent_extra_rec_config");
            // 保存当前设置
            config.getCaptureInfo().savePreferences(this);
            // doStart reads the same config through the field, so the field must be assigned
            // first.
            doStart(config.getSavePath());
        } else if (msgType == 3) { // 停止录屏
            doStop(true);
        } else if (msgType == 1) { // 无需处理
        } else if (msgType == 7) { // 暂停
            // Pausing is only attempted while recording and not already paused; any other state is
            // reported as broadcast type 6 with the cannot-pause code.
            if (m_bRecording && !m_bPausing) {
                if (capMgr.pauseCapture()) {
                    // The live backend is told of the pause only after CaptureManager confirms it.
                    LiveUtils.setLivePausing(liveId);
                    m_bPausing = true;
                } else {
                    m_bPausing = false;
                    //暂停失败
                    sendSdkMessage(6, RecSdkManager.RESULT_ERROR_CANNOT_PAUSE);
                }
            } else {
                //暂停失败
                sendSdkMessage(6, RecSdkManager.RESULT_ERROR_CANNOT_PAUSE);
            }
        } else if (msgType == 8) {
            //恢复
            if (m_bRecording && m_bPausing) {
                // On a successful resume the live backend gets a reconnection report, the same
                // call the reconnect handler makes.
                if (capMgr.resumeCapture()) {
                    LiveUtils.setReconnection(liveId);
                    m_bPausing = false;
                } else {
                    //恢复失败
                    sendSdkMessage(6, RecSdkManager.RESULT_ERROR_CANNOT_CONTINUE);
                }

            } else {
                //恢复失败
                sendSdkMessage(6, RecSdkManager.RESULT_ERROR_CANNOT_CONTINUE);
            }
        }
        // START_STICKY is returned for every handled type, while the early auth-bundle path
        // returns the superclass default.
        return START_STICKY;
    }

    /**
     * Chooses the recorder type from savePath: an existing parent directory means a local file, an
     * rtmp: or rtsp: prefix means direct streaming, and anything else is a UID live request.
     */
    private void doStart(String savePath) {
        // Arms onStarted to send the one-time type 9 broadcast for this start.
        isFirst = true;
        if (TextUtils.isEmpty(savePath)) {
            onError(RecSdkManager.RESULT_ERROR, "视频输出路径不能为空");
            return;
        }
        // The feature is refused only when both screen checks return non-zero; either one
        // returning 0 allows recording.
        boolean authResult = RdAuth.enableScreenBase() != 0
                && RdAuth.enableScreenAdv() != 0;
        // 录屏权限验证
        if (authResult) {
            onSignError("录屏功能不可用,请开通");
            return;
        }
        boolean isLocal = false;
        File savePathFile = new File(savePath);
        try {
            File parentDir = savePathFile.getParentFile();
            if (parentDir != null && parentDir.isDirectory()) {// 本地存储
                isLocal = true;
                nRecorderType = RECORDER_LOCAL;
                startVideoCapture(config.getCaptureInfo(), savePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!isLocal) {
            // A network state of 0 blocks both live modes before any live permission is checked.
            if (NetworkUtil.getNetworkState(getApplicationContext()) == 0) {
                onError(RecSdkManager.RESULT_ERROR_FOR_NET, "网络断开,无法直播!");
                return;
            }
            // 判断是否为Url直播
            if (savePath.startsWith("rtmp:")
                    || savePath.startsWith("rtsp:")) { // 视为rtmp
                boolean authUrl = RdAuth.enableLiveBase() != 0
                        && RdAuth.enableLiveYun() != 0;
                if (authUrl) {
                    onSignError("Url直播功能不可用,请开通");
                    return;
                }
                // 地址
                if (savePath.length() < 8 || savePath.endsWith("/")) {
                    onError(RecSdkManager.RESULT_ERROR_FOR_RTMP_LIVE, "RTMP直播推流地址异常！" + savePath);
                    return;
                }
                // JNI直播
                nRecorderType = RECORDER_RTMP;
                startVideoCapture(config.getCaptureInfo(), savePath);
            } else { // 视为UID直播
                boolean authUid = RdAuth.enableLiveYun() != 0;
                if (authUid) {
                    onSignError("Uid直播功能不可用,请开通");
                    return;
                }

                // Cleared so a live id from an earlier session is not reported while the new one
                // is pending.
                liveId = "";
                // 注册接收推流地址的广播
                try {
                    // From API 33, only broadcasts sent by this app reach the receiver.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        getApplicationContext().registerReceiver(onReceiverPushRtmpReceiver,
                                new IntentFilter(PUSH_RTMP_ACTION), Context.RECEIVER_NOT_EXPORTED);
                    } else {
                        getApplicationContext().registerReceiver(onReceiverPushRtmpReceiver,
                                new IntentFilter(PUSH_RTMP_ACTION));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Capture does not start here; it starts in getJniRtmp once a PUSH_RTMP_ACTION
                // broadcast delivers the stream address.
                NativeUtil.getRtmp(getApplicationContext(), "", config.getCaptureInfo(), savePath);
            }
        }
    }

    /**
     * Sends broadcast type 6 with the error code in "result", adding "result_msg" only when a
     * description is given.
     */
    private void onError(int errorType, String errorMsg) {
        // 附加错误描述
        if (!TextUtils.isEmpty(errorMsg)) {
            sendSdkMessage(6, errorType, new ExtraEntry("result_msg",
                    errorMsg));
        } else {
            sendSdkMessage(6, errorType);
        }
    }

    /**
     * All licensing refusals share result code -9.
     */
    private void onSignError(String errorMsg) {
        onError(-9, errorMsg);
    }

    /**
     * Marks the stop as manual before stopCapture so that call also clears the recording and pause
     * flags and reports the live end.
     */
    private void doStop(boolean isUser) {
        Logger.info("dostop---" + this.toString(), isUser
                + "---isStopByHand：" + isStopByHand);
        // Also suppresses reconnects in the stream-failure path and in mhandler.
        isStopByHand = true;
        config = null;
        // A push address that arrives after the stop is not waited for.
        unregisterPushReceiver();
        stopCapture(isUser);
    }

    /**
     * May run twice for one registration, after a push address arrives and again on stop; the
     * second call throws IllegalArgumentException, which is swallowed.
     */
    private void unregisterPushReceiver() {
        try {
            getApplicationContext().unregisterReceiver(onReceiverPushRtmpReceiver);
        } catch (IllegalArgumentException e) {
            // 未注册
        }
    }

    /**
     * Action shared by the receiver filter registered in doStart and this receiver's own check.
     */
    private final String PUSH_RTMP_ACTION = "thisrdjnirtmp推流地址";

    /**
     * Handles one push address, then unregisters itself, so each UID start processes at most one
     * reply.
     */
    private BroadcastReceiver onReceiverPushRtmpReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(PUSH_RTMP_ACTION)) {
                String value = intent.getStringExtra("pushrtmpdata");
                getJniRtmp(value);
                // The receiver is removed whether getJniRtmp started capture or failed.
                unregisterPushReceiver();
            }
        }
    };

    private String liveId;

    private void getJniRtmp(String jniResult) {
        if (!TextUtils.isEmpty(jniResult)) {
            try {
                JSONObject json = new JSONObject(jniResult);
                // getInt and getJSONObject throw JSONException when a key is missing, which leads
                // to the catch branch below.
                int code = json.getInt("code");
                if (code == 200) {// 成功
                    JSONObject data = json.getJSONObject("data");
                    liveId = data.getString("liveid");
                    String rtmpUrl = data.getString("rtmpurl");
                    // The resolved URL replaces the UID in config, so reconnects in mhandler push
                    // straight to this address.
                    config.setSavePath(rtmpUrl);
                    nRecorderType = RECORDER_UID;
                    startVideoCapture(config.getCaptureInfo(), config.getSavePath());
                } else {// 失败
                    // Stops before reporting, so the error broadcast follows the full state reset.
                    doStop(false);
                    Log.e("code:" + code, json.optString("message", ""));
                    onError(RecSdkManager.RESULT_ERROR_FOR_UID_LIVE, "UID直播失败:" + jniResult);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                doStop(false);
                onError(RecSdkManager.RESULT_ERROR_FOR_UID_LIVE, "UID直播失败,参数为NULL");
            }
        }
    }

    /**
     * 是否为直播录制
     */
    private boolean isLive() {
        // Local recording (type 0) is the only non-live type.
        return RECORDER_RTMP == nRecorderType
                || RECORDER_UID == nRecorderType;
    }

    // Handle Message
    private final int MSG_ONPUSHFAILED = 0x65; // 101
    /**
     * Handled in mhandler in the same way as MSG_ONPUSHFAILED.
     */
    private final int MSG_ONFAILED = 0x66; // 102
    /**
     * Receives CaptureManager lifecycle events; each failure callback clears m_bRecording so a
     * later start is not refused as a duplicate.
     */
    private CaptureListener stateListener = new CaptureListener() {

        @Override
        public void onRootDenied() {
            // Set before stopping so this counts as a full stop and no reconnect follows.
            isStopByHand = true;
            stopVideoCapture(false);
            // Root授权失败
            RecSdkService.this.onError(RecSdkManager.RESULT_NOAUTH, "没有Root权限，不能开始录制");
            m_bRecording = false;
        }

        @Override
        public void onFailed() {
            // isStopByHand stays unchanged here, so the pause flag and live end are not reset by
            // stopCapture.
            stopVideoCapture(false);
            m_bRecording = false;
            RecSdkService.this.onError(RecSdkManager.RESULT_ERROR, "未知错误，不能开始录制");
        }

        @Override
        public void onCompleted() {
            // Reports success with the saved file path for local recording, a fixed text for live
            // sessions, or an empty string when no CaptureInfo is set.
            sendSdkMessage(6, RecSdkManager.RESULT_OK, new ExtraEntry(
                    "intent_extra_rec_save_file", isLive() ? "直播录制结束" : (null != m_ciCurrent ? m_ciCurrent
                    .getSavePath() : "")));
            m_bRecording = false;
        }

        @Override
        public void onStreamFailed() {
            m_bRecording = false;
            boolean isLive = isLive();// 是否直播录制
            // Failures after a manual stop and failures of local recording send nothing.
            if (!isStopByHand && isLive) {
                if (RECORDER_UID == nRecorderType) {
                    // A UID stream retries after one second through mhandler; any new command in
                    // onStartCommand cancels a pending retry.
                    mhandler.sendEmptyMessageDelayed(MSG_ONPUSHFAILED, 1000);
                } else if (nRecorderType == RECORDER_RTMP) {
                    // 提示直播推送数据失败
                    onError(RecSdkManager.RESULT_ERROR_FOR_NET, "推送直播数据失败！");
                }
            }
        }

        @Override
        public void onReleased() {
            // 完全停止后退出前台（停止后已开始新的录制则保留）
            if (isStopByHand && !m_bRecording && m_bIsForegroundService) {
                // Leaves the foreground only after a manual stop with no new recording started.
                stopForeground(true);
                m_bIsForegroundService = false;
            }
        }

        @Override
        public void onStarted() {
            // isFirst limits the type 9 broadcast to the first start after doStart, so reconnects
            // do not repeat it.
            if (isFirst) {
                sendSdkMessage(9, 0);
                isFirst = false;
            }
        }

        @Override
        public void onError(int error, String info) {
            // Every error ends the session; -3 and -10 keep the native message text, and other
            // codes are replaced by a generic message.
            stopVideoCapture(false);
            m_bRecording = false;
            if (-3 == error) {
                RecSdkService.this.onError(RecSdkManager.ERROR_AUDIO_RECORD_START, info);
            } else if (-10 == error) {
                RecSdkService.this.onError(RecSdkManager.ERROR_LIVE_UPLOAD_FAILED, info);
            } else
                RecSdkService.this.onError(RecSdkManager.RESULT_ERROR, "未知错误，不能开始录制");
        }

    };

    /**
     * 首次录屏
     */
    private boolean isFirst = true;

    /**
     * Native codes -4 and -5 are treated as stream failures and take the retry or report path; all
     * other codes are ignored.
     */
    private ErrorCallback jniListener = new ErrorCallback() {

        @Override
        public void onError(int errorCode) {
            switch (errorCode) {
                case -5:
                case -4:
                    stateListener.onStreamFailed();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Runs delayed reconnects; each case restarts capture with the current config unless a manual
     * stop has happened.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Clears m_bRecording first, because startVideoCapture refuses to start while it
                // is set.
                case MSG_ONPUSHFAILED:
                    m_bRecording = false;
                    if (!isStopByHand) {
                        LiveUtils.setReconnection(liveId); // 上报重连
                        startVideoCapture(config.getCaptureInfo(), config.getSavePath());
                    }
                    break;
                case MSG_ONFAILED:
                    m_bRecording = false;
                    if (!isStopByHand) {
                        LiveUtils.setReconnection(liveId);
                        startVideoCapture(config.getCaptureInfo(), config.getSavePath());
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Last CaptureInfo passed to capture, reused by the auth-bundle restart and onCompleted.
     */
    private CaptureInfo m_ciCurrent; // 当前视频设置信息
    private boolean m_bRecording; // 正在录像中
    private boolean m_bPausing; // 正在暂停中
    /**
     * Becomes true once the root or encoder-level check passes, so later starts skip the root
     * probe.
     */
    private boolean m_isRooted;
    /**
     * Set on each start command, replaced with the resolved URL in UID mode, and cleared by
     * doStop.
     */
    private RecSdkConfig config;

    /**
     * 0：SDK录屏; 1：JNI的RTMP; 2：JNI的UID;
     */
    private int nRecorderType = RECORDER_LOCAL;

    /**
     * Enters the foreground before any check, so even a refused start leaves the service in the
     * foreground.
     */
    private void startVideoCapture(CaptureInfo videoInfo, String filepath) {
        // 添加前台服务
        if (!m_bIsForegroundService) {
            startForeground(hashCode(), getNotification());
            m_bIsForegroundService = true;
        }
        // A second start while recording is answered with a duplicate-record error and changes
        // nothing.
        if (m_bRecording) {
            // 正在录制
            sendSdkMessage(6, RecSdkManager.RESULT_ERROR_DUPLICATE_RECORD);
            return;
        }
        // stopCapture discards the manager, so each session after a stop gets a new one built with
        // the current screen permission flags.
        if (capMgr == null) {
            boolean asc = RdAuth.enableScreenBase() == 0;
            boolean asv = RdAuth.enableScreenAdv() == 0;
            capMgr = new CaptureManager(RecSdkService.this, asc, asv);
        }
        // With an encoder API level below 21, recording needs root; without it, broadcast type 4
        // with result -1 is sent.
        if (SysUtil.getEncoderApiLevel() < Build.VERSION_CODES.LOLLIPOP && !m_isRooted && !SysUtil.isRooted()) {
            sendSdkMessage(4, -1);
            return;
        }
        m_isRooted = true;
        videoInfo.setSavePath(filepath);

        m_ciCurrent = videoInfo;

        startCapture(m_ciCurrent, stateListener);
        m_bRecording = true;
    }

    private void stopVideoCapture(boolean isUser) {
        stopCapture(isUser);
    }

    private boolean isStopByHand = false;

    /**
     * 判断前台服务是否启动
     */
    private boolean m_bIsForegroundService = false;

    /**
     * 自定义的前台服务的通知
     */
    private Notification m_ncSdkService = null;

    /**
     * Stops as a manual stop, then removes pending retries so none runs after destruction.
     */
    @Override
    public void onDestroy() {
        doStop(false);
        stopForeground(true);
        m_bIsForegroundService = false;
        mhandler.removeMessages(MSG_ONPUSHFAILED);
        mhandler.removeMessages(MSG_ONFAILED);
        // Reports the live end again even though doStop already did so through stopCapture.
        LiveUtils.setLiveEnd(liveId);
        super.onDestroy();
    }

    /**
     * 前台服务的通知，未自定义时创建默认通知
     */
    @SuppressWarnings("deprecation")
    public Notification getNotification() {
        // 自定义前台服务的通知
        if (null != m_ncSdkService) {
            // A notification delivered by message type 5 replaces the default one.
            return m_ncSdkService;
        }

        String text = getString(R.string.recsdk_notification_info);
        // Uses the application icon and the current time on the legacy constructor.
        Notification n = new Notification(getApplication().getApplicationInfo().icon,
                text, System.currentTimeMillis());

        n.flags = Notification.FLAG_AUTO_CANCEL;
        // Tapping the notification sends the same action that this service uses for its own result
        // broadcasts.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(
                "com.rd.recsdk.ACTION_MSG"), PendingIntent.FLAG_UPDATE_CURRENT);
        n.setLatestEventInfo(this, getString(R.string.recsdk_title), text, pi);

        // This assignment replaces the earlier flag value, so FLAG_ONGOING_EVENT is the only flag
        // left.
        n.flags = Notification.FLAG_ONGOING_EVENT;
        return n;
    }

    /**
     * Requires capMgr to be set, as startVideoCapture ensures before calling it.
     */
    public void startCapture(CaptureInfo videoInfo, CaptureListener listener) {
        capMgr.startCapture(videoInfo, listener, jniListener);
    }

    /**
     * Releases the manager and drops it; the recording and pause flags and the live end are reset
     * only when isStopByHand is set.
     */
    public void stopCapture(boolean isUser) {
        if (capMgr != null) {
            capMgr.stopCapture(isUser);
            capMgr = null;
        }
        if (isStopByHand) {
            // 完全停止
            m_bRecording = false;
            m_bPausing = false;
            LiveUtils.setLiveEnd(liveId);
        }
    }

    private CaptureManager capMgr;

    /**
     * Public no-argument constructor used by the platform to create the service.
     */
    public RecSdkService() {

    }

    /**
     * Binding is not supported; clients use start intents and listen for broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // message
    private void sendSdkMessage(int msgType, int errorcode,
                                ExtraEntry... entries) {
        // Uses the same "com.rd.car.messageType" key for outgoing broadcasts as for incoming
        // commands; the types sent here are 4, 6 and 9.
        Intent msgIntent = new Intent("com.rd.recsdk.ACTION_MSG");
        msgIntent.putExtra("com.rd.car.messageType", msgType);
        msgIntent.putExtra("result", errorcode);
        // Each extra is put as a string, and a repeated key keeps the last value.
        if (null != entries && entries.length > 0) {
            for (ExtraEntry entry : entries) {
                msgIntent.putExtra(entry.key, entry.value);
            }
        }

        sendBroadcast(msgIntent);
    }

    /**
     * Key and value pair for an optional string extra on a result broadcast.
     */
    private static class ExtraEntry {
        public String key;
        public String value;

        public ExtraEntry(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Writes debug output directly with Log.d, while loge goes through Logger.
     */
    protected void logd(String msg) {
        Log.d(TAG, msg);

    }

    protected void loge(String msg) {
        Logger.errorWithTag(TAG, msg);
    }

}
