/*
 * Drives a native recorder through JNI calls. The setters configure it through initialize() with
 * an option code, and startRecord() queues a formatted start string for the worker thread. There,
 * startStream opens the native stream and reports onStarted or onError. After that, encode
 * messages call the native encoders, and each non-positive result is mapped through errorTable;
 * the recording is then stopped, and the result goes to callbackHandler and to the listener. The
 * flags recording, starting, stopping and videoReady are guarded by synchronized(this).
 * requestStop queues message 6, and the worker thread stops recording and then quits its Looper.
 */
package com.rd.sc.base.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.rd.lib.utils.LogUtil;
import com.rd.sc.base.utils.AudioConfig;
import com.rd.sc.base.utils.EncodeParams;
import com.rd.sc.base.utils.RecorderException;

import java.security.InvalidParameterException;

/**
 * Wraps the native recorder. Start, stop and encode calls run on the "screenRecorderThread<id>"
 * HandlerThread through workHandler: 4/7 encode, 5 start, 6 stop (the thread then ends), 9
 * periodic poll, 10 preview notify. recordType 1 is live push, 2 is local recording.
 */
class Recorder implements Handler.Callback {
	/**
	 * Becomes the first field of the start string and the suffix of the worker thread's name.
	 */
	private int recorderId = 0;
	private int recordType = 2;// 1:直播 2:本地录制
	/**
	 * workHandler runs on handlerThread; callbackHandler receives the notifyState messages.
	 */
	private Handler workHandler, callbackHandler;// 回调控制句柄
	private HandlerThread handlerThread;
	private RecorderListener listener;
	/**
	 * Set when a start is queued and cleared at the end of startStream, so a second startRecord
	 * throws -4 while a start is still pending.
	 */
	private boolean starting = false;// 视频发送开始.
	/**
	 * Passed as the stream type argument of startStreamTransmission.
	 */
	private int colorSpace = ImageFormat.NV21;
	private String outputUrl = null;
	private Context context;
	private int m_nNativeHandle;

	private native int initialize(int flag, int[] param);

	int getFrameIntervalUs() {
		// fps is clamped to 1..30 before use. For example, the default fps of 3 gives 1,000,000 /
		// 3 = 333,333.
		int fps = Math.min(30, Math.max(this.fps, 1));
		return 1000 * 1000 / fps;
	}
    
    //设置混音参数
    public native void enableMixAudio(boolean use);	 
    private native void setMixAudioFactor(double factor);	

	private int setFrameIntervalUs() {
		// Option 9 carries the frame interval in microseconds. startStream only logs the status
		// this returns.
		return initialize(9, new int[] { getFrameIntervalUs() });
	}

	int getColorSpace() {
		return colorSpace;
	}

	void setColorSpace(int colorSpace) {
		// NV21 is always accepted, and -1 only on API 18 or higher. Any other value throws
		// InvalidParameterException and leaves the current color space unchanged.
		boolean supported = false;
		if (colorSpace == -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			supported = true;
		}
		if (colorSpace != ImageFormat.NV21 && !supported) {
			throw new InvalidParameterException("颜色空间不支持");
		}
		this.colorSpace = colorSpace;
	}

	/**
	 * OpenGL 调用的时候，需要进行同步
	 * 
	 * @param textureId
	 */
	void setTextureId(int textureId) {
		synchronized (this) {
			this.textureId = textureId;
		}
	}

	/**
	 * 在某些情况下认为同步
	 * 
	 * @param recording
	 */
	void setRecording(boolean recording) {
		synchronized (this) {
			this.recording = recording;
		}
	}

	/**
	 * 在主线程和handler都会引用，所以需要同步
	 * 
	 * @return
	 */
	public boolean isRecording() {
		synchronized (this) {
			return recording;
		}
	}

	/**
	 * 录屏器
	 * 
	 * @param context
	 * @param recorderId
	 * @param callbackHandler
	 */
	public Recorder(Context context, int recorderId, Handler callbackHandler) {
		LogUtil.i("Recorder",
				Thread.currentThread().getName() + " :thread");
		this.context = context;
		this.recorderId = recorderId;
		this.callbackHandler = callbackHandler;
		// Option 7 is sent with value 1 before the worker thread exists.
		initialize(7, new int[] { 1 });
		// The thread must be started before getLooper(), which waits until the thread's Looper
		// exists.
		handlerThread = new HandlerThread("screenRecorderThread" + recorderId);
		handlerThread.start();
		workHandler = new Handler(handlerThread.getLooper(), this);
	}

    /**
     * 设置录制类型
     * @param type
     */
     public void setRecordType(int type){
     	// Only 1 and 2 are valid; any other type makes startRecord throw code -1.
     	recordType = type;
     }

	/**
	 * 配置视频编码参数
	 * 
	 * @param params
	 */
	void setVideoParams(EncodeParams params) {
		// A null argument skips configuration, and a nonzero native status is only logged, not
		// thrown. The same holds for setAudioParams.
		if (params != null && initialize(3, params.getValues()) != 0) {
			LogUtil.e("Recorder", "配置了无效视频参数！");
		}
	}

	/**
	 * 配置音频编码参数
	 * 
	 * @param config
	 */
	void setAudioParams(AudioConfig config) {
		if (config != null && initialize(2, config.getValues()) != 0) {
			LogUtil.e("Recorder", "配置了无效音频参数！");
		}
	}

	private native int startStreamTransmission(String url, int streamType,
			long videoCount, long audioCount, int logLevel, Object extra);

	/**
	 * 输出URL
	 * 
	 * @param url
	 */
	void setOutputUrl(String url) {
		this.outputUrl = url;
	}

	/**
	 * 开始录屏
	 * 
	 * @throws RecorderException
	 */
	@SuppressLint("DefaultLocale")
	public synchronized void startRecord() throws RecorderException {

		// A recorder that is already recording throws -4. Queuing a start does not set recording;
		// only a successful startStream does.
		if (isRecording()) {
			throw new RecorderException(-4, "录制进行中...");
		}

		synchronized (this) {
			LogUtil.i("startRecord", "startRecord" + recordType + "..." + this.toString());
			if (recordType == 2) {
				// 开启本地录制
				if (starting) {
					throw new RecorderException(-4, "本地录制正在准备...");
				}
				// 本地导出录制器
				String message = String.format("%d|%s|%s|0", recorderId,null,outputUrl);
				starting = true;
				// Any pending start message is removed first, so at most one start is queued.
				workHandler.removeMessages(5);
				workHandler.obtainMessage(5, message).sendToTarget();
			} else if (recordType == 1) {
				if (starting) {
					throw new RecorderException(-4, "直播正在准备...");
				}
				// 视频直播录制器
				String message = String.format("%d|%s|%s|%s", recorderId, null,outputUrl, 1000);
				starting = true;
				workHandler.removeMessages(5);
				workHandler.obtainMessage(5,
						message).sendToTarget();
			} else {
				throw new RecorderException(-1, "Start record  failed,wrong recording type!");
			}
		}
	}

	private void onTexturePrepared(int textureId) {
		LogUtil.i("onTexturePrepared", this.toString() + "..." + textureId
				+ "..." + Thread.currentThread().toString());
		if (listener != null) {
			// Only a positive texture id counts as ready; zero or a negative id is reported as a
			// capture error.
			if (textureId > 0) {
				listener.onTextureReady(textureId);
			} else {
				listener.onCaptureError();
			}
		}
	}

	public void setListener(RecorderListener listener) {
		this.listener = listener;
	}

	/**
	 * 最长录制时间，-1不限制
	 */
	void setMaxDuration(int durationMs) {
		// Forwards the limit to the native countdown.
		setCountdownTime(durationMs);
	}

	void setVideoBitrate(int bitrate) {
		// Option 4 carries the bitrate, and the native status is ignored.
		initialize(4, new int[] { bitrate });
	}

	/**
	 * The video source is ready: preview notifications start once recording has started.
	 */
	void setVideoReady(boolean ready) {
		synchronized (this) {
			videoReady = ready;
		}
	}

	/**
	 * Written under synchronized(this) in setTextureId, and read on the worker thread when a
	 * texture frame is encoded.
	 */
	private int textureId;
	private boolean recording;
	private volatile boolean paused = false;
	/**
	 * Set by requestStop and cleared by stopRecording, so only one stop message is accepted at a
	 * time.
	 */
	private boolean stopping;
	private boolean videoReady;

	protected void stopRecording(boolean actively) {
		synchronized (this) {
			// When nothing is recording, only the pending stop flag is cleared, and no callback
			// runs.
			if (!recording) {
				stopping = false;
				return;
			}
		}
		String errorInfo = "";
		// Queued encode messages are removed before the native stop, so no frame is encoded after
		// the stream closes.
		workHandler.removeMessages(7);// 清空编码消息
		workHandler.removeMessages(4);
		int nResult = stopStreamTransmission(null);
		setRecording(false);
		if (!actively) {
			if (nResult != 0) {
				NativeErrorInfo nativeError = findErrorInfo(nResult);
				if (nativeError != null) {
					errorInfo = nativeError.errorInfo;
					nResult = nativeError.appResult;
				} else {
					nResult = -1;
				}
			} else {
				nResult = 1;
			}
			LogUtil.i("onStopRecord", this.toString());
		}

		synchronized (this) {
			stopping = false;
		}

		// onStopped is called only for a user stop (message 6 with arg1 of 1). Stops caused by
		// errors are reported through onError in handleEncodeResult instead.
		if (actively && listener != null) {// 主动停止 才会使用回调
			listener.onStopped();
		}
	}

	public native int pauseStreamTransmission(Object obj);

	public native int continueStreamTransmission(Object obj);

	interface RecorderListener {
		void onTextureReady(int textureId);

		void onPreviewNotify();

		void onStarted();

		void onError(boolean actively, int appResult, String errorInfo);

		void onStopped();// 录制停止回调。

		void onCaptureError();// 采集纹理创建失败
	}

	public boolean isPaused() {
		synchronized (this) {
			return paused;
		}
	}

	int pause() {
		// Returns -1 when not recording; otherwise it returns the native status. Queued CPU encode
		// messages are dropped, and texture messages are skipped later by handleEncodeMessage's
		// paused check.
		if (isRecording()) {
			workHandler.removeMessages(4);// 清空编码消息
			paused = true;
			return pauseStreamTransmission(null);
		}
		return -1;
	}

	int resume() {
		// Returns -1 unless currently paused.
		if (isPaused()) {
			paused = false;
			return continueStreamTransmission(null);
		}
		return -1;
	}

	/**
	 * 处理编码消息，同步
	 * 
	 * @param msg
	 */
	private void handleEncodeMessage(Message msg) {
		int encoderResult = 0;

		// Messages queued before a stop or pause are dropped here instead of being encoded.
		if (!isRecording()) {
			return;
		}
		if (isPaused()) {
			return;
		}
		if (msg.what == 7) {
			// 因为时间戳，msg不能直接传递long
			long timestamp = msg.arg1;
			timestamp <<= 32;
			long temp = msg.arg2;
			temp &= 0xffffffffL;
			timestamp |= temp;
			PreviewFrame frame = (PreviewFrame) msg.obj;
			// The texture id comes from the field set by setTextureId, not from the message.
			encoderResult = videoTextureEncodeAndTransmit(true, textureId,
					timestamp, frame.textureMatrix, frame.viewport);
		} else {
			synchronized (this) {
				encoderResult = videoEncodeAndTransmit();
			}
		}

		handleEncodeResult(encoderResult);
		
	}

	private int stallCount = 0;
	
	/**
	 * 编码结果
	 * @param encodeResult
	 */
	private void handleEncodeResult(int encodeResult){
		// Positive results need no action. A result of zero or below becomes an app code: first
		// through errorTable, otherwise -10 for live or -1 for local recording. A code that is
		// still 0 is forced to -1. For example, an encode result of 0 in local mode finds no table
		// entry and becomes -1.
		int result = encodeResult;
		String errorInfo = "";
		if(encodeResult <= 0){
			LogUtil.e("handleVideoEncodeOrNotify--nEcodeResultOrNotifyStaus :", encodeResult +"");
			NativeErrorInfo nativeError = findErrorInfo(encodeResult);
			if (nativeError != null) {
				errorInfo = nativeError.errorInfo;
				result = nativeError.appResult;
				LogUtil.e("handleVideoEncodeOrNotify->", result + "---kei" +  nativeError.errorInfo);
			} else {
				if (recordType == 1) {// 直播推流模型
					result = -10;
					errorInfo = "推送直播数据失败！";
				} else if(recordType == 2) {// 录屏模型
					result = -1;
					errorInfo = "本地录制失败！";
				}
				LogUtil.e("handleVideoEncodeOrNotify-live>", result + "---kei" +  errorInfo);
			}
			
			if (result == 0) {
				LogUtil.e("recorder.handleVideoEncodeOrNotify->", result +"--"+ errorInfo);
				result = -1;
			}
			// Recording is stopped before anyone is notified, so isRecording() is already false
			// when the listeners run.
			stopRecording(false);// 推流结束了一定要结束。
			notifyState(result);
			if (listener != null) {
				listener.onError(isLiveMode(), result, errorInfo);
			}
		}
	}
		
	private native int videoEncodeAndTransmit();

	void postPreviewFrame(long timestamp, float[] textureMtx, int[] viewport) {
		synchronized (this) {
			// Any pending texture-encode message is replaced, so only the newest frame waits in
			// the queue. The 64-bit timestamp travels as two ints, high half then low half.
			if (recording && workHandler != null) {
				workHandler
						.removeMessages(7);
				LogUtil.i("postPreviewTexureDataAndEncode",
						"postPreviewTexureDataAndEncode..." + timestamp);
				PreviewFrame frame = new PreviewFrame(textureMtx, viewport);
				workHandler.obtainMessage(
						7,
						(int) (timestamp >> 32),(int) timestamp, frame)
						.sendToTarget();
			}
		}
	}

	/**
	 * Keeps the caller's matrix and viewport arrays by reference; they are read later on the
	 * worker thread.
	 */
	private static class PreviewFrame {
		float[] textureMatrix;
		int[] viewport;

		public PreviewFrame(float[] textureMatrix, int[] viewport) {
			this.textureMatrix = textureMatrix;
			this.viewport = viewport;
		}
	}

	/**
	 * 请求屏幕预览显示
	 */
	void requestPreviewNotify() {
		synchronized (this) {
			// Only one preview message is pending at a time, and only while recording. Message 10
			// does not reschedule itself, so each notification needs another request.
			if (recording && workHandler != null) {
				workHandler.removeMessages(10);
				Message msg = workHandler.obtainMessage(
						10,
						Integer.valueOf(0));
				workHandler.sendMessageDelayed(msg, previewDelayMs);
			}
		}
	}

	private int previewDelayMs = 100;

	/**
	 * 设置预览帧率
	 * 
	 * @param fps
	 */
	void setPreviewFps(int fps) {
		// Converts fps into a delay; 25 fps gives 40 ms. An fps of 0 throws ArithmeticException
		// from the integer division.
		previewDelayMs = 1000 / fps;
	}

	/**
	 * 取消预览帧回调信息
	 */
	void cancelPreviewNotify() {
		workHandler.removeMessages(10);
	}

	private native int videoTextureEncodeAndTransmit(boolean gpuRenderMode,
			int previewObjectId, long timeStamp, float[] texMatrix,
			int[] viewport);

	/**
	 * 添加音频信息
	 * 
	 * @param samples
	 *            音频数据
	 * @param count
	 * @return
	 */
	public native int audioEncodeAndTransmit(short[] samples, int count);

	public native int updateOSD(Bitmap bitmap, int minleft, int bottomtop);

	private native int setCountdownTime(long leftTimeMs);

    /**
     * 静音接口--true 静音false取消
     * @return
     */
	public native int setAudioMute(boolean type);

	/**
	 * 是否是加密的视频
	 * @param path
	 * @return
	 */
	public native static int apiIsRDEncyptVideo(String path);

	/**
	 * 视频加密
	 * @param in_file_path
	 * @return
	 */
	public native static int apiRDVideoEncypt(String in_file_path);

	private native int getRecordUploadedTime();

	private native int getRecordFps();

	/**
	 * Every exception is caught and logged, and the method always returns true, so the Handler
	 * takes no further action for the message.
	 */
	public boolean handleMessage(Message msg) {
		try {
			if (workHandler != null) {
				switch (msg.what) {
					case 4:// 编码数据
					case 7:// 纹理编码数据
						handleEncodeMessage(msg);
						break;

					case 5:// 开始录制
						LogUtil.i("startrecorder...", "xxxxxxxxxxx5");
						String message = String.valueOf(msg.obj);
						startStream(message);
						break;

					case 6:
						LogUtil.i("MSG_WHAT_STOP_RECORD...", "MSG_WHAT_STOP_RECORD");
						// 停止视频录制
						stopRecording(1 == msg.arg1);
						handlerThread.quit();

						break;
					case 9:
						LogUtil.i("handleMessage->MSG_WHAT_READ_LIVE_UPLOADED_TIME", "9");
						// A positive value takes no error path in handleEncodeResult. The poll
						// then repeats every 800 ms while recording, and requestStop removes any
						// pending one.
						handleEncodeResult(1);
						workHandler.removeMessages(9);
						if (isRecording()) {
							msg = workHandler.obtainMessage(9);
							workHandler.sendMessageDelayed(msg, 800);
						}
						break;

					case 10:// 预览通知
						if (listener != null) {
							listener.onPreviewNotify();
						}
							break;
					default:
							Log.e(this.toString(),"handleMessage-default" + msg.what);
						break;
				}
			}
			return true;
		} catch (Exception e) {
			LogUtil.e(this.toString(),"Check handler" + msg.what +  "," + e.getMessage());
		}

		return true;
	}




	private native int stopStreamTransmission(Object obj);

	private native void setCameraPreviewData(byte[] data);

	private native void setCustomData(Bitmap bitmap, byte[] roi_array);


	private int fps = 3;

	/**
	 * 开始录屏
	 */
	@SuppressLint("NewApi")
	private void startStream(String message) {
		// Runs on the worker thread. A native result of 0 becomes 1 and counts as success. A
		// nonzero result is mapped through errorTable; if no entry matches, live mode uses -8 and
		// local mode keeps the raw code. An exception becomes -1.
		int nResult = 0;
		LogUtil.i(this.toString(), "onStartRecord" + message);
		String errorInfo = "";
		try {
			long videoCount = 0L;
			long audioCount = 0L;
			int intervalResult = setFrameIntervalUs();
			LogUtil.i(this.toString(), "onStartRecord" + intervalResult);
			nResult = startStreamTransmission(message, getColorSpace(), videoCount, audioCount, 4, null);
			LogUtil.i(this.toString(), "nResult" + nResult);
		} catch (Exception e) {
			LogUtil.i(this.toString(), "onStartRecordException" + e.getMessage());
			e.printStackTrace();
			errorInfo = e.getMessage();
			nResult = -1;
		}

		if (nResult != 0) {
			NativeErrorInfo nativeError = findErrorInfo(nResult);
			if (nativeError != null) {
				LogUtil.e(this.toString(), "onStartRecordException" + nativeError.errorInfo + "-" + nativeError.appResult );
				nResult = nativeError.appResult;

			} else {
				if (recordType == 1) {
					nResult = -8;
				}
				LogUtil.e("Recorder", "onStartRecord failed" + nResult + "..." + errorInfo);
			}

		} else {
			nResult = 1;
			LogUtil.i(this.toString(), "onStartRecord successed 推流成功");
			// 设置录制状态
			setRecording(true);
			synchronized (this) {
				if (videoReady) {
					requestPreviewNotify();
				}
			}
		}
		if(nResult == 1){
			if (listener != null) {
				listener.onStarted();
			}
		}else{
			if (listener != null) {
				// The listener receives the same server-connection message for every start
				// failure, whatever the mapped code.
				listener.onError( isLiveMode(), nResult, "连接服务器失败！");
			}
		}
		
		synchronized (this) {
			// Cleared last, so startRecord keeps rejecting new starts until the outcome has been
			// reported.
			starting = false;
		}
	}

	boolean requestStop(boolean isUser) {
		synchronized (this) {
			// Returns false while a stop is already pending. Otherwise it clears any queued poll
			// and stop messages and queues message 6, with arg1 set to 1 for a user stop.
			if (stopping) {
				return false;
			}
			stopping = true;
			if (workHandler != null) {
				workHandler.removeMessages(9);// 清空读取直播上传时间消息
				workHandler
						.removeMessages(6);
				workHandler.obtainMessage(6, isUser ? 1 : 0, isUser ? 1 : 0).sendToTarget();
			} else {
				if (listener != null) {
					listener.onStopped();
				}
			}
		}
		return true;

	}

	private boolean isLiveMode() {
		return recordType == 1;
	}

	/**
	 * 通知主线程
	 * 
	 * @param nResultOrProgress
	 */
	private void notifyState(int nResultOrProgress) {
		if (callbackHandler != null) {
			// The message uses what = 1, with arg1 holding the record type and arg2 the result
			// code.
			callbackHandler.obtainMessage(1, recordType, nResultOrProgress).sendToTarget();
		}
	}




	/**
	 * native错误码对照表
	 */
	private static final NativeErrorInfo[] errorTable = new NativeErrorInfo[] {
			new NativeErrorInfo(2, -8, "连接服务器失败！"),
			new NativeErrorInfo(3, -10, "推送直播数据失败！"),
			new NativeErrorInfo(4, -11, "打开视频编码器失败！"),
			new NativeErrorInfo(5, -12, "打开音频编码器失败！"),
			new NativeErrorInfo(6, -13, "打开视频解码器失败！"),
			new NativeErrorInfo(7, -14, "打开音频编码器失败！"),
			new NativeErrorInfo(8, -15, "视频编码失败！"),
			new NativeErrorInfo(9, -16, "音频编码失败！"),
			new NativeErrorInfo(10, -17, "视频解码失败！"),
			new NativeErrorInfo(11, -18, "音频编码失败！"),
			new NativeErrorInfo(14, -19, "无效参数！"),};

	/**
	 * native错误码处理
	 * 
	 * @param code
	 * @return 错误信息
	 */
	private NativeErrorInfo findErrorInfo(int code) {

		int errorLine = 0;
		int errorNo = 0;
		// Only codes below -65535 are decoded: after negating, the high 16 bits are a line number
		// and the low 16 bits are the error number. For example, -196616 becomes 196616 =
		// (3<<16)|8, giving errorLine 3 and errorNo 8, which maps to -15. Any code at or above
		// -65535 leaves errorNo at 0, and no entry has that number.
		if (code < -65535) {
			code = -code;
			errorLine = (code >> 16);
			errorNo = (code & 0xFFFF);
		}

		for (int i = 0; i < errorTable.length; i++) {
			if (errorTable[i].nativeErrorNo == errorNo) {
				String logInfo = String.format("errorLine:%d,errorNo:%d,appResult:%d", errorLine,errorTable[i].nativeErrorNo,errorTable[i].appResult);
				LogUtil.e("Recorder",logInfo);
				return errorTable[i];
			}
		}

		// An unmatched code gives null, and the caller picks its own result.
		return null;
	}
}
