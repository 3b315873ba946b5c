/*
 * Java side of the native recording libraries, so loadLibraries must run before any native method
 * here is called. startRecording stores the error callback and starts the native encoder.
 * getEncodeParams and getRtmp turn capture settings into encoder sizes, bitrates and a live-stream
 * request. getJniErrorInt stops the encoder and then reports the code to the stored callback.
 */
package com.rd.sc.base.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.rd.auth.LiveUtils;
import com.rd.auth.RdAuth;
import com.rd.lib.utils.CoreUtils;
import com.rd.sc.base.settings.CaptureInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeUtil {
	public NativeUtil() {
	}

	/**
	 * Written by startRecording and read by getJniErrorInt; only the most recent callback is kept.
	 */
	private static ErrorCallback callback;

	public static int startRecording(Context context, CaptureInfo captureInfo, ErrorCallback call) {
		// When the capture uses a URL, the push URL takes the place of the save path.
		String path = captureInfo.isUseUrl() ? captureInfo
				.getPushUrl() : captureInfo.getSavePath();
		callback = call;
		// Arguments map by position: display rotation to captureRotation, encode mode to
		// screenRotation, video definition to capFmt, and the record-audio flag to both hasAudio
		// and isMicrophone.
		return startEncoder(SysUtil.getDisplayRotation(context),
				captureInfo.getEncodeMode(), captureInfo.getVideoDefinition(),
				captureInfo.isRecordAudio(), captureInfo.isRecordAudio(), path);
	}

	public static boolean setCaptureSize(int index) {
		// Selects a capture size by index, with zero for both rotations and the format.
		return setSize(index, 0, 0, 0);
	}

	/* base */
	public native static boolean initEglContext(int width, int height);

	public native static int isProcessExisting(String processName);

	public native static boolean connectService();

	public native static void disconnectService();

	/* capture */
	public native static int getWidth();

	public native static int getHeight();

	public native static int getSize();

	public native static int getRate();

	public native static int getPixFmt();

	public native static boolean setFps(int fps);

	public native static boolean setSize(int index, int captureRotation,
			int screenRotation, int capFmt);

	// android
	public native static boolean setTexture(SurfaceTexture surface);

	public native static boolean setGLConsumer(SurfaceTexture receiver);

	public native static boolean genSharedBuffer();

	public native static boolean genVideoBuffer(int width, int height,
			int format, int bufLen);

	public native static boolean waitingVideoStart();

	public native static boolean startVideoCapture(int index);

	public native static boolean stopVideoCapture();

	public native static int feedVideoData();

	/* kernel */
	public native static int startEncoder(int captureRotation, int screenRotation, int capFmt, boolean hasAudio,
			boolean isMicrophone, String savePath);

	public native static boolean stopEncoder();

	public native static int pauseEncoder();

	public native static int continueEncoder();

	public native static boolean isRecording();

	public native static int getJNIErrorCode();


	private static void getJniErrorInt(int code) {
		// The encoder is stopped before the callback runs, so the callback always sees a stopped
		// encoder.
		NativeUtil.stopEncoder();
		if (callback != null) {
			callback.onError(code);
		}
	}

	public static EncodeParams getEncodeParams(CaptureInfo captureInfo, boolean isVertical) {
		EncodeParams params = new EncodeParams();
		// Mode 0 gives 640x360 at 15 fps and 600000 bps, mode 2 gives 1280x720 at 25 fps and
		// 1024000 bps, and any other mode gives 960x540 at 20 fps and 800000 bps; isVertical swaps
		// width and height, so vertical mode 0 is 360x640.
		if (captureInfo.getCaptureMode() == 0) {
			if (isVertical) {
				params.setVideoSize(360, 640);
			} else {
				params.setVideoSize(640, 360);
			}
			params.setFrameRate(15);
			params.setBitrate(600 * 1000);
		} else if (2 == captureInfo.getCaptureMode()) {
			if (isVertical) {
				params.setVideoSize(720, 1280);
			} else {
				params.setVideoSize(1280, 720);
			}
			params.setFrameRate(25);
			params.setBitrate(1024 * 1000);
		} else {
			if (isVertical) {
				params.setVideoSize(540, 960);
			} else {
				params.setVideoSize(960, 540);
			}
			params.setFrameRate(20);
			params.setBitrate(800 * 1000);
		}
		return params;
	}

	@SuppressLint("NewApi")
	public static void getRtmp(Context context, String title, CaptureInfo captureInfo, String uid) {
		// The request is built only when RdAuth.enableLiveYun() returns 0; otherwise an error is
		// just logged.
		if(RdAuth.enableLiveYun()==0){
			JSONObject jsonObject = new JSONObject();
			try {
				// An empty or null title is replaced by a fixed placeholder, which is also sent as
				// the content.
				if (TextUtils.isEmpty(title)) {
					title = "未知";
				}
				Display display = ((WindowManager) context
						.getSystemService(Context.WINDOW_SERVICE))
						.getDefaultDisplay();
				DisplayMetrics metrics = new DisplayMetrics();
				display.getRealMetrics(metrics);
				int width = metrics.widthPixels;
				int height = metrics.heightPixels;
				// Definition 2 takes bitrate and size from the preset table, treating display
				// rotation 0 or 180 as vertical.
				if (captureInfo.getVideoDefinition() == 2) {
					int rotation = display.getRotation();
					boolean isVertical = rotation == Surface.ROTATION_0 || Surface.ROTATION_180 == rotation;
					EncodeParams params = NativeUtil.getEncodeParams(captureInfo, isVertical);
					jsonObject.put("bitrate", params.getBitrate());
					jsonObject.put("scale", params.getVideoWidth() + "/" + params.getVideoHeight());
				} else {
					// For odd rotations (90 and 270) the screen height and width go to setSize in
					// swapped order, and the native width and height are swapped back so the
					// reported scale follows the display; for example, 1080x1920 metrics at
					// rotation 1 pass 1920 then 1080.
					boolean isRotation = SysUtil.getDisplayRotation(context) % 2 == 1;
					setSize(captureInfo.getCaptureMode(), isRotation ? height : width, isRotation ? width : height, 2);
					int scaleWidth = isRotation ? getHeight() : getWidth();
					int scaleHeight = isRotation ? getWidth() : getHeight();
					jsonObject.put("bitrate", getRate());
					jsonObject.put("scale", scaleWidth + "/" + scaleHeight);
				}
				jsonObject.put("title", title);
				jsonObject.put("content", title);
				jsonObject.put("encode", "1");
				jsonObject.put("uid", uid);
				jsonObject.put("os", "2");
				jsonObject.put("device", LiveUtils.getDeviceInfo());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Sent even if a JSONException stopped the object early, with whatever fields were
			// added before it.
			RdAuth.getUidRtmp(jsonObject.toString());
		}else{
			Logger.errorWithTag("getRtmp--", "RdAuth.enableLiveYun():false");
		}
	}

	public static void loadLibraries() {
		System.loadLibrary("RdBase");
		System.loadLibrary("RecorderKernel");
		// CoreUtils.hasL() decides which capture library loads; the fallback name ends with the
		// encoder API level, so on SDK 22, which maps to 21, it loads SCNative21.
		if (CoreUtils.hasL()) {
			System.loadLibrary("ScreenRecorder");
		} else {
			System.loadLibrary("SCNative" + SysUtil.getEncoderApiLevel());
		}
	}

}
