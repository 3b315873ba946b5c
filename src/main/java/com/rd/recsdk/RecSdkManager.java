/*
 * Wraps the screen-recording SDK in a static facade that turns each public call into an Intent to
 * RecSdkService, with an integer "com.rd.car.messageType" extra choosing the command. State lives
 * in static fields: initilize must run first and sets m_bInitialized, and the command methods
 * throw until it has. startRec stores the listener, and messageReceiver forwards recording
 * broadcasts to it; exit stops the service and clears both fields. The live-stream lookups skip
 * the service and pass LiveUtils requests to handlers built on the main looper, turning JSON
 * replies into a map or list for a callback.
 */
package com.rd.recsdk;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.rd.auth.LiveUtils;
import com.rd.auth.RdAuth;
import com.rd.http.AsyncHttpResponseHandler;
import com.rd.lib.utils.LogUtil;
import com.rd.sc.base.utils.Logger;
import com.rd.sc.base.utils.NativeUtil;
import com.rd.sc.base.utils.SysUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecSdkManager {
    private static final String DEBUG_REC_SDK_VERSION = "1.0.0(beta)";
    private static final String RELEASE_REC_SDK_VERSION = "%RD_REC_SDK_VERSION%";
    /**
     * While the release constant still contains the text "RD_REC_SDK_VERSION", the debug version
     * is used; as written, this gives "Android_RdRecSDK-1.0.0(beta)", which is sent to the service
     * as the SDK version extra.
     */
    private static final String PRODUCT_INFO = "Android_RdRecSDK-"
            +
            (RELEASE_REC_SDK_VERSION.indexOf("RD_REC_SDK_VERSION") >= 0 ? DEBUG_REC_SDK_VERSION
                    : RELEASE_REC_SDK_VERSION);
    /**
     * SDK返回值
     */
    public static final int RESULT_OK = 0;  // 成功
    public static final int RESULT_ERROR = -1;  // 未知错误
    public static final int RESULT_ERROR_DUPLICATE_RECORD = -2; // 重复录制
    public static final int RESULT_ERROR_CANNOT_PAUSE = -3; // 无法暂停录制
    public static final int RESULT_ERROR_CANNOT_CONTINUE = -4;  // 无法继续录制
    public static final int RESULT_NOAUTH = -5; // 未认证
    public static final int RESULT_ERROR_FOR_LOCAL = -6;    // 本地录制
    public static final int RESULT_ERROR_FOR_RTMP_LIVE = -7;    // 直播
    public static final int RESULT_ERROR_FOR_UID_LIVE = -8; // uid直播
    public static final int RESULT_ERROR_FOR_SIGN = -9;  // 签名结果有误
    public static final int RESULT_ERROR_FOR_NET = -10; // 网络异常
    public static final int ERROR_AUDIO_RECORD_START = -11;
    public static final int ERROR_LIVE_UPLOAD_FAILED = -12;

    /**
     * 认证类型
     */
    public static final int AT_INVALID = -1;
    /**
     * Values returned by getAuthType; see there for which license checks produce each one.
     */
    public static final int AT_URL_OR_UID = 1;
    public static final int AT_UID = 2;
    public static final int AT_URL = 3;

    /**
     * Shared static state: m_bInitialized gates every service command and is reset only by exit,
     * and recordListener is read by messageReceiver on every recording broadcast.
     */
    private static boolean m_bDebugable = false;
    private static boolean m_bInitialized = false;
    private static RecSdkMessageListener recordListener = null;

    /**
     * Called through messageReceiver when the service broadcasts a recording event, and only while
     * a listener set by startRec is still stored.
     */
    public interface RecSdkMessageListener {
        public void onRequestRootFail();

        public void onRecordSuccess(String filepath);

        public void onRecordFailed(int what, String msg);

        public void onRecordBegin();
    }

    /*
     * 初始化，要在使用RecSdkManager之前调用 appId 开发者Id appSecret 开发者密钥 bDebugable
     * 是否调试模式
     */
    public static void initilize(Context context, String appId, String appSecret,
                                 boolean bDebugable) {

        // A second call before exit does nothing, so a later appId, secret or debug flag is
        // ignored until exit resets the flag.
        if (!m_bInitialized) {
            NativeUtil.loadLibraries();
            RdAuth.init(context, appId, appSecret);
            // RdAuth gets the full secret and LiveUtils gets the shortened one; for example, a
            // 40-character secret passes its first 32 characters to LiveUtils.
            String sec = appSecret;
            if (appSecret.length() > 32) {  // 密钥最多取前32位
                sec = appSecret.substring(0, 32);
            }
            LiveUtils.initApp(context, appId, sec);

            m_bDebugable = bDebugable;

            Logger.setLevel(m_bDebugable ? 5 : 1);

            LogUtil.enableDebug(false); // 不开启LogUtil调试日志

            // The receiver is registered on the application context, and exit unregisters on the
            // application context too, so both calls use the same Context object.
            context = context.getApplicationContext();

            // Message type 1 starts the service with the debug flag, SDK version, package name and
            // APK size.
            Intent i = new Intent(context, RecSdkService.class);
            i.putExtra("com.rd.car.messageType", 1);
            i.putExtra("intent_extra_debugable", bDebugable);
            i.putExtra("intent_extra_sdk_version", PRODUCT_INFO);
            i.putExtra("intent_extra_sdk_clientid", "0");
            i.putExtra("intent_extra_sdk_package_name", context.getPackageName());
            i.putExtra("intent_extra_sdk_package_size", getPackageSize(context));
            context.startService(i);
            m_bInitialized = true;
            IntentFilter msgFilter = new IntentFilter("com.rd.recsdk.ACTION_MSG");
            // From Android 13, a receiver registered at runtime must declare whether it is
            // exported; RECEIVER_NOT_EXPORTED limits it to broadcasts from this app and the
            // system.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(messageReceiver, msgFilter, Context.RECEIVER_NOT_EXPORTED);// 接收录制消息
            } else {
                context.registerReceiver(messageReceiver, msgFilter);// 接收录制消息
            }
        }
    }

    /**
     * 获取SDK认证类型
     */
    public static int getAuthType() {
        // A return value of 0 from each RdAuth check counts as enabled. Both enabled gives
        // AT_URL_OR_UID, only the live-cloud check gives AT_UID, only the base check gives AT_URL,
        // and neither gives AT_INVALID.
        boolean bLivingYun = RdAuth.enableLiveYun() == 0;
        boolean bLive = RdAuth.enableLiveBase() == 0;
        int iRet = AT_INVALID;
        if (bLivingYun) {
            iRet = bLive ? AT_URL_OR_UID : AT_UID;
        } else if (bLive) {
            iRet = AT_URL;
        }
        return iRet;
    }

    /**
     * Returns the size in bytes of the installed APK at publicSourceDir as a decimal string, or
     * "0" if the package lookup throws.
     */
    private static String getPackageSize(Context ctx) {
        String ret = "0";
        try {
            PackageManager pm = ctx.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(ctx.getPackageName(), 0);
            ret = String.valueOf(new File(info.publicSourceDir).length());
        } catch (Exception e) {
        }
        return ret;
    }

    /*
     * 程序退出时候调用，无返回值
     */
    public static void exit(Context context) {
        // Resets state even if initilize was never called; unregisterReceiver throws for a
        // receiver that is not registered, and that exception is caught so exit can be called
        // repeatedly.
        context = context.getApplicationContext();
        context.stopService(new Intent(context, RecSdkService.class));
        m_bInitialized = false;
        // Clearing the listener means broadcasts that arrive after exit reach no callback.
        recordListener = null;
        try {
            context.unregisterReceiver(messageReceiver);
        } catch (Exception e) {

        }
    }

    /*
     * 请求root权限，有一个bool类型的返回值
     */
    public static boolean requestRootPermission(Context context) {
        return SysUtil.isRooted();
    }

    /*
     * 设置通知栏信息，该函数入参一个Notification，无返回值
     */
    public static void setNotification(Context context, Notification notification) {
        // Requires initilize to have run and no exit since; otherwise this throws before any
        // Intent is sent.
        if (!m_bInitialized) {
            throw new IllegalStateException("Rd rec sdk not be initialized!");
        }

        Intent i = new Intent(context, RecSdkService.class);
        // Message type 5 passes the Notification to the service inside the Intent.
        i.putExtra("com.rd.car.messageType", 5);
        i.putExtra("intent_extra_notification", notification);
        context.startService(i);

    }

    /**
     * 启动录屏，入参RecSdkConfig和RecSdkMessageListener分别是SDK配置和录屏消息回调接口。无返回值。
     */
    public static void startRec(Context context, RecSdkConfig config,
                                RecSdkMessageListener listener) {
        if (!m_bInitialized) {
            throw new IllegalStateException("Rd rec sdk not be initialized!");
        }
        // Replaces any earlier listener, so only the most recent startRec caller receives
        // callbacks, including those for a recording started earlier.
        recordListener = listener;

        Intent i = new Intent(context, RecSdkService.class);
        // Message type 2 carries the RecSdkConfig, which must be Parcelable or Serializable for
        // putExtra to accept it.
        i.putExtra("com.rd.car.messageType", 2);
        i.putExtra("intent_extra_rec_config", config);
        context.startService(i);
    }

    /**
     * 结束录屏，该函数无返回值
     */
    public static void endRec(Context context) {
        if (!m_bInitialized) {
            throw new IllegalStateException("Rd rec sdk not be initialized!");
        }

        Intent i = new Intent(context, RecSdkService.class);
        // Message type 3 asks the service to end recording; the result comes back through
        // onRecordSuccess or onRecordFailed rather than a return value.
        i.putExtra("com.rd.car.messageType", 3);
        context.startService(i);
    }

    /**
     * 暂停录屏
     */
    public static void pauseRec(Context context) {
        if (!m_bInitialized) {
            throw new IllegalStateException("Rd rec sdk not be initialized!");
        }

        Intent i = new Intent(context, RecSdkService.class);
        // Message type 7 asks the service to pause; the return codes above include
        // RESULT_ERROR_CANNOT_PAUSE for a pause that fails.
        i.putExtra("com.rd.car.messageType", 7);
        context.startService(i);
    }

    /**
     * 继续录屏
     */
    public static void continueRec(Context context) {
        if (!m_bInitialized) {
            throw new IllegalStateException("Rd rec sdk not be initialized!");
        }

        Intent i = new Intent(context, RecSdkService.class);
        // Message type 8 asks the service to resume; the return codes above include
        // RESULT_ERROR_CANNOT_CONTINUE for a resume that fails.
        i.putExtra("com.rd.car.messageType", 8);
        context.startService(i);
    }

    /**
     * Registered in initilize for the "com.rd.recsdk.ACTION_MSG" action. Each override forwards to
     * the current recordListener and drops the event when none is set.
     */
    private static final RecordMessageHandler messageReceiver = new RecordMessageHandler() {

        @Override
        protected void onRecordFailed(int what, String msg) {
            if (recordListener != null) {
                recordListener.onRecordFailed(what, msg);
            }
        }

        @Override
        protected void onRecordSuccess(String name) {
            if (recordListener != null) {
                recordListener.onRecordSuccess(name);
            }
        }

        @Override
        protected void onRequestRootFail(int what) {
            // The what code received here is not passed on, because onRequestRootFail takes no
            // arguments.
            if (recordListener != null) {
                recordListener.onRequestRootFail();
            }
        }

        @Override
        protected void onRecordBegin() {
            if (recordListener != null) {
                recordListener.onRecordBegin();
            }
        }
    };

    public interface ILivingListener {
        /**
         * 获取UID对应的直播信息
         *
         * @param result map数据。
         *               失败：map.clear()；map.put("error","失败原因");
         *               成功：map.put("rtmp", "rtmp直播地址");map.put("thumb", "封面地址");
         *               map.put("m3u8", "点播地址");map.put("title", "标题");map.put("liveId",
         *               "直播ID");
         */
        void getLiving(HashMap<String, String> result);
    }

    /**
     * 根据UID获取直播流信息
     *
     * @param uid      App用户ID
     */
    public static void getLivingUid(String uid, ILivingListener listener) {
        // When the live-cloud license check is non-zero, the listener gets an error map at once
        // and no request is sent.
        if (0 != RdAuth.enableLiveYun()) {
            if (null != listener) {
                HashMap<String, String> result = new HashMap<>();
                result.put("error", "Uid直播功能已过期");
                listener.getLiving(result);
            }
            return;
        }
        // The handler is given the main looper, and uid is passed to LiveUtils.getUserinfo.
        LiveUtils.getUserinfo(new AsyncHttpResponseHandler(Looper.getMainLooper()) {
            @Override
            public void onSuccess(String content) {
                HashMap<String, String> result = new HashMap<>();
                try {
                    JSONObject jsonObject = new JSONObject(content);
                    // getInt throws JSONException when "code" is missing or not numeric, and the
                    // catch below then reports the raw reply as the error.
                    if (200 == jsonObject.getInt("code")) {
                        JSONObject object = jsonObject.getJSONObject("data");
                        // url_rtmp, url_m3u8, thumbimg and title are required, and a missing one
                        // throws; liveid is optional and defaults to an empty string.
                        String rtmp = object.getString("url_rtmp");
                        String m3u8 = object.getString("url_m3u8");
                        String thumb = object.getString("thumbimg");
                        String title = object.getString("title");
                        String liveId = object.optString("liveid", "");
                        result.put("rtmp", rtmp);
                        result.put("thumb", thumb);
                        result.put("m3u8", m3u8);
                        result.put("title", title);
                        result.put("liveId", liveId);
                    } else {
                        // An error map holds only the "error" key, with the server's "message" if
                        // present, so callers can test for that key.
                        result.clear();
                        result.put("error", jsonObject.optString("message", "获取直播中的数据失败!"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    result.clear();
                    result.put("error", content);
                }
                if (null != listener) {
                    listener.getLiving(result);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                // The failure path always reports a fixed error string, so the Throwable's details
                // never reach the listener.
                super.onFailure(error);
                if (null != listener) {
                    HashMap<String, String> result = new HashMap<>();
                    result.put("error", "获取直播中的数据失败!");
                    listener.getLiving(result);
                }
            }
        }, uid);
    }

    public interface ILivingCallBack {
        void getLivingList(ArrayList<String> list);
    }

    /**
     * 获取正在直播的uid
     */
    public static void getLivingList(final ILivingCallBack callBack) {
        // Unlike getLivingUid, this makes no license check before sending the request.
        LiveUtils.getliveuser(new AsyncHttpResponseHandler(Looper.getMainLooper()) {
            @Override
            public void onSuccess(String content) {
                Log.e("content", content + "");
                ArrayList<String> list = new ArrayList<>();
                // An empty reply, a code other than 200 or a parse error all yield an empty list.
                // For example, data ["a","b"] with code 200 gives the list [a, b].
                if (!TextUtils.isEmpty(content)) {
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        if (200 == jsonObject.getInt("code")) {
                            JSONArray array = jsonObject.getJSONArray("data");
                            int length = array.length();
                            for (int i = 0; i < length; i++) {
                                list.add(array.getString(i));
                            }
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                if (null != callBack) {
                    callBack.getLivingList(list);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                if (null != callBack) {
                    // A transport failure delivers null, not an empty list, so callers must check
                    // for null before iterating.
                    callBack.getLivingList(null);
                }
            }
        });
    }
}
