/*
 * Records the screen through a media projection and feeds video and microphone audio to a
 * Recorder. startCapture needs the grant bundle set by setExtras. Without it, startCapture opens
 * VerifyActivity and returns false; with it, startCapture builds the projection and configures the
 * recorder. When the recorder reports its texture, a virtual display draws into a SurfaceTexture,
 * and each preview notification posts the newest frame. An AudioCaptureThread reads PCM and, on
 * its first read, posts to recorderHandler on the main looper, which either starts recording or
 * stops everything. stopCapture stops the recorder, queues the audio thread stop on
 * callbackHandler and releases the display and projection.
 */
package com.rd.sc.base.screen;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.rd.lib.utils.LogUtil;
import com.rd.sc.base.activity.VerifyActivity;
import com.rd.sc.base.capture.CaptureManager;
import com.rd.sc.base.settings.CaptureInfo;
import com.rd.sc.base.utils.AudioConfig;
import com.rd.sc.base.utils.EncodeParams;
import com.rd.sc.base.utils.NativeUtil;
import com.rd.sc.base.utils.RecorderException;

public class MediaProjectionCapture extends ScreenCaptureBase implements Handler.Callback {

    /**
     * 录屏任务的上下文
     */
    private Context context;

    /**
     * Real width from getRealMetrics in the rotation at construction. With screenHeight it sets
     * the encode size, the SurfaceTexture buffer size and the virtual display size, so all three
     * match.
     */
    private int screenWidth;

    private int screenHeight;

    /**
     * Density passed to createVirtualDisplay.
     */
    private int screenDpi;

    // only written to the log in onTextureReady
    private int debugX;

    private int debugY;

    /**
     * Read only once, in the constructor, so a later rotation is not seen by setupRecorder.
     */
    private boolean portrait = true;

    private VirtualDisplay virtualDisplay;

    /**
     * Static, so it is shared by every instance. startCapture sets it, onTextureReady uses it to
     * create the virtual display, and stopCapture stops it and sets it to null.
     */
    static MediaProjection mediaProjection;

    private MediaProjectionManager projectionManager;

    private Recorder recorder;

    /**
     * Result bundle of the projection grant. While it is null, startCapture only opens
     * VerifyActivity; once set, every start rebuilds the grant intent from it.
     */
    private Bundle extras;

    /**
     * Built on the looper of the thread that runs setupRecorder and handed to the Recorder. A
     * message with what == 1 reaches handleMessage and stops the audio thread.
     */
    private Handler callbackHandler;

    /**
     * Reads rotation and real metrics once. For example, a 1080x2340 panel held in landscape gives
     * screenWidth 2340, screenHeight 1080 and portrait false.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MediaProjectionCapture(Context context, CaptureManager.CaptureListener listener) {
        super(context, listener);
        this.context = context;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int displayRotation = display.getRotation();
        // Only rotations 0 and 180 count as portrait. The flag is passed to getEncodeParams.
        portrait = Surface.ROTATION_0 == displayRotation || Surface.ROTATION_180 == displayRotation;
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getRealMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
        screenHeight = outMetrics.heightPixels;
        screenDpi = outMetrics.densityDpi;
    }

    /**
     * Returns true only if recording is running, not paused, and pause returns 0. Preview
     * notifications are cancelled here and requested again in resumeCapture.
     */
    public boolean pauseCapture() {
        if (recorder != null) {
            if (recorder.isRecording() && !recorder.isPaused()) {
                recorder.cancelPreviewNotify();
                return recorder.pause() == 0;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Mirror of pauseCapture. It returns true only when the recorder is recording, is paused and
     * resume returns 0. Preview notifications are requested first, so the frame loop runs again
     * after the resume.
     */
    public boolean resumeCapture() {
        if (recorder != null) {
            if (recorder.isRecording() && recorder.isPaused()) {
                recorder.requestPreviewNotify();
                return recorder.resume() == 0;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns false after launching VerifyActivity, or when the projection cannot be built. True
     * means only that the recorder is configured; the actual start waits for the audio thread's
     * first read.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean startCapture(CaptureInfo info, CaptureCallback callback) {
        if (extras == null) {
            // 尚未取得录屏授权，先打开授权界面
            Intent intent = new Intent(context, VerifyActivity.class);
            // NEW_TASK is required because context need not be an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("CaptureService", context.getClass().getName());
            context.startActivity(intent);
            return false;
        }
        setCallback(callback);

        // The flag keeps a repeated start from registering stopReceiver twice; stopCapture clears
        // it when it unregisters.
        if (!receiverRegistered) {
            // From API 33, only broadcasts sent by this app reach the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(stopReceiver, new IntentFilter("\u63a8\u6d41\u5931\u8d25"),
                        Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(stopReceiver, new IntentFilter("\u63a8\u6d41\u5931\u8d25"));
            }
            receiverRegistered = true;
        }

        projectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        try {
            // The grant is replayed as a RESULT_OK intent built from the saved extras, so every
            // start reuses the same bundle.
            Intent resultData = new Intent();
            resultData.putExtras(extras);
            mediaProjection = projectionManager.getMediaProjection(Activity.RESULT_OK, resultData);
            // Android 14 and later refuse a virtual display until a callback is registered.
            mediaProjection.registerCallback(new MediaProjection.Callback() {
            }, null);
        } catch (Exception e) {
            // Any exception here, such as an unusable grant, returns false before setupRecorder
            // runs.
            e.printStackTrace();
            return false;
        }
        setupRecorder(info);
        return true;
    }

    @SuppressLint("NewApi")
    private void setupRecorder(CaptureInfo info) {
        if (callbackHandler != null && callbackHandler.hasMessages(1)) {
            // A restart right after a stop ends the old audio thread now, so a new one starts.
            callbackHandler.removeMessages(1);
            handleMessage(callbackHandler.obtainMessage(1));
        }
        // A new handler for each session, on the current thread's looper; the Recorder posts
        // through it too.
        callbackHandler = new Handler(this);
        recorder = new Recorder(context, 0, callbackHandler);
        recorder.setListener(recorderCallback);
        // A save path that starts with "rt" selects type 1, and any other path selects 2. For
        // example, an rtmp or rtsp address gives 1 and a local file path gives 2.
        int recorderMode = info.getSavePath().startsWith("rt") ? 1 : 2;
        recorder.setRecordType(recorderMode);
        recorder.setAudioParams(getAudioConfig());
        recorder.setMaxDuration(-1);
        recorder.setOutputUrl(info.getSavePath());
        // getEncodeParams gets the portrait flag captured in the constructor.
        EncodeParams params = NativeUtil.getEncodeParams(info, portrait);
        recorder.setVideoBitrate(params.getBitrate());
        // Only the mute flag follows the record-audio setting. The audio thread below starts
        // either way, because its first read is what triggers startRecord.
        recorder.setAudioMute(!info.isRecordAudio());
        // Overrides the size chosen by getEncodeParams with the real display size. The bitrate
        // was already read from the params before this.
        params.setVideoSize(screenWidth, screenHeight);
        recorder.setVideoParams(params);
        try {
            // Recording starts only when the audio thread posts MSG_AUDIO_OK. A RecorderException
            // thrown here becomes MSG_AUDIO_FAILED, so the main-looper handler does the stopping
            // and reporting.
            startAudioRecording();
        } catch (RecorderException e) {
            e.printStackTrace();
            // Pending copies are removed first, so at most one failure message is queued.
            recorderHandler.removeMessages(MSG_AUDIO_FAILED);
            recorderHandler.obtainMessage(MSG_AUDIO_FAILED).sendToTarget();
        }
    }

    /**
     * frameAvailable is written on the frame-available callback and read in onPreviewNotify. Both
     * accesses hold the recorder monitor.
     */
    private Recorder.RecorderListener recorderCallback = new Recorder.RecorderListener() {
        // Created in onTextureReady from the recorder's texture id; the virtual display renders
        // into it.
        SurfaceTexture surfaceTexture;

        boolean frameAvailable = false;

        // Set when the virtual display is created. Each frame timestamp is measured in nanoseconds
        // from this point.
        long startTimeNs;

        // Reused for every frame and refilled by getTransformMatrix.
        float[] transformMatrix = new float[16];

        // Passed to postPreviewFrame as it is; nothing here writes it.
        int[] viewport = new int[1];

        // The frame loop starts only when createVirtualDisplay returns non-null. In that case
        // video is marked ready and the first preview notification is requested.
        @Override
        @SuppressLint("NewApi")
        public void onTextureReady(int texture) {
            rendering = true;
            LogUtil.i("onglPrepared", Thread.currentThread().getName() + "---"+debugX+"*"+debugY);
            surfaceTexture = new SurfaceTexture(texture);
            recorder.setTextureId(texture);
            // Same size as the virtual display created below, so the buffers the display produces
            // match the capture size.
            surfaceTexture.setDefaultBufferSize(screenWidth, screenHeight);
            // Cleared so no flag from an earlier session makes onPreviewNotify call updateTexImage
            // before a frame arrives.
            frameAvailable = false;
            surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    synchronized (recorder) {
                        frameAvailable = true;
                    }
                }
            });
            // The Surface wraps the texture, so each frame the display draws fires
            // onFrameAvailable. No display callback or handler is given.
            virtualDisplay = mediaProjection.createVirtualDisplay("ScreenRecord", screenWidth, screenHeight, screenDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, new Surface(surfaceTexture), null, null);

            if (virtualDisplay != null) {
                startTimeNs = System.nanoTime();
                recorder.setVideoReady(true);
                recorder.requestPreviewNotify();
            }
        }

        // Each call requests the next notification, so the loop continues until
        // cancelPreviewNotify runs in pause or stop. Frames are posted only after the first
        // onFrameAvailable, and since nothing but onTextureReady resets the flag, later calls
        // latch the newest image again.
        @Override
        public void onPreviewNotify() {
            synchronized (recorder) {
                if (frameAvailable){
                    surfaceTexture.updateTexImage();
                    surfaceTexture.getTransformMatrix(transformMatrix);
                    // The timestamp is the time elapsed since the display was created. For
                    // example, a frame 33 ms after start gets 33,000,000.
                    recorder.postPreviewFrame(System.nanoTime() - startTimeNs, transformMatrix, viewport);
                }
            }
            recorder.requestPreviewNotify();
        }

        // Only the callback is told; rendering stays true, so a later stop still passes true to
        // requestStop.
        @Override
        public void onCaptureError() {
            rendering = true;
            if (null != callback)
                callback.onCaptureFailed();
        }

        @Override
        public void onStarted() {
            if (null != callback)
                callback.onStarted();
        }

        // The listener's completion is reported before the callback's stop.
        @Override
        public void onStopped() {
            if (null != listener)
                listener.onCompleted();
            if (null != callback)
                callback.onStopped();
        }

        // rendering is set to false so the stopCapture below passes false to requestStop. A push
        // failure goes straight to callback.onPushFailed. Other errors reach listener.onFailed
        // through callbackHandler, posted after stopCapture has queued the audio stop message, so
        // the handler stops the audio thread before reporting.
        @Override
        public void onError(boolean isPushFail, int nExitCode, String errorInfo) {
            LogUtil.i("onFailed","onFailed"+isPushFail+nExitCode+".."+errorInfo+toString());
            rendering=false;
            stopCapture(true);
            if (isPushFail) {
                if (null != callback)
                    callback.onPushFailed();
            } else {
                if (null != callback) {
                    callbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailed();
                        }
                    });
                }
            }
        }

    };

    /**
     * Passed to recorder.requestStop. Only onError sets it to false.
     */
    private boolean rendering = true;

    /**
     * Does not call the base stopCapture, so no native encoder stop or process kill happens here;
     * it returns true every time. Order: preview notifications and recorder stop, queued audio
     * stop, receiver removal, then display release before the projection stop.
     */
    @Override
    @SuppressLint("NewApi")
    public boolean stopCapture(boolean success) {
        if (recorder != null) {
            recorder.cancelPreviewNotify();
            recorder.requestStop(rendering);
        }
        if (callbackHandler != null) {
            // what == 1 makes handleMessage stop the audio thread
            callbackHandler.obtainMessage(1, 1, 0, Integer.valueOf(0)).sendToTarget();
        }
        if (receiverRegistered) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered, hence the try.
                context.unregisterReceiver(stopReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            receiverRegistered = false;
        }
        LogUtil.i("llscrren--","stop-释放资源--"+MediaProjectionCapture.this.toString());
        // The display is released before its projection is stopped.
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
        projectionManager = null;
        return true;
    }

    /**
     * Must be called with the grant bundle before startCapture can get past the VerifyActivity
     * branch; later starts reuse the same bundle.
     */
    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    /**
     * Callback of callbackHandler, also called directly by setupRecorder. It returns true only for
     * what == 1, after stopRecording joins the audio thread, which blocks the calling thread until
     * the read loop exits.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 1) {
            LogUtil.i(toString(),"handler.Recorder.CALLBACK_MSG_WHAT_ERROR...m_audioRecorder.stopRecord()");
            if (audioThread != null) {
                audioThread.stopRecording();
                audioThread = null;
            }
            return true;
        }
        return false;
    }

    /**
     * startAudioRecording creates a thread only while this is null, so at most one runs at a time;
     * every stop path sets it back to null.
     */
    private AudioCaptureThread audioThread;

    /**
     * One thread per session. init creates the AudioRecord, startRecording starts it and waits for
     * run to begin, and stopRecording ends the loop and releases the recorder. A Thread cannot be
     * started twice, so a new instance is needed each time.
     */
    protected class AudioCaptureThread extends Thread {
        private AudioRecord audioRecord = null;

        /**
         * Loop flag. run reads it, startRecording and stopRecording write it, and run also clears
         * it after a failed read.
         */
        private Boolean running = false;

        /**
         * getMinBufferSize returns a size in bytes; run uses the same number as the count of
         * shorts for its buffer and each read.
         */
        private int bufferSize = 0;

        private void setRunning(Boolean value) {
            synchronized (running) {
                running = value;
            }
        }

        private boolean isRunning() {
            synchronized (running) {
                return running;
            }
        }

        /**
         * 8 bits per sample selects 8-bit PCM and any other value selects 16-bit; 1 channel
         * selects mono and any other count selects stereo. With the defaults from getAudioConfig,
         * this gives a 44100 Hz, 16-bit mono recorder on the CAMCORDER source.
         */
        public void init(AudioConfig config) {
            int audioFormat = config.getBitsPerSample() == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
            int channelConfig = config.getChannels() == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
            bufferSize = AudioRecord.getMinBufferSize(config.getSampleRate(), channelConfig, audioFormat);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, config.getSampleRate(), channelConfig, audioFormat, bufferSize);
        }

        public void startRecording() {
            // AudioRecord.startRecording throws IllegalStateException when the record was not
            // initialised; startAudioRecording catches that and reports error -3.
            audioRecord.startRecording();
            setRunning(true);
            // 等待录音线程开始运行. The thread is started while the monitor is held, so its notify
            // cannot come before this wait.
            synchronized (audioRecord) {
                this.start();
                try {
                    audioRecord.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Clears the flag and waits for the thread to end before stopping and releasing, so release
         * never runs during a read, also when the loop has already ended on its own.
         */
        public void stopRecording() {
            setRunning(false);
            // 等待录音线程退出循环
            try {
                join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (null != audioRecord) {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            }
            LogUtil.i("stopRecord",toString()+"停止录音");
        }
        /**
         * Counts loop passes, failed ones included. Zero marks the first pass, the only one that
         * can post MSG_AUDIO_OK, or MSG_AUDIO_FAILED on a bad read.
         */
        long frameCount =0;

        /**
         * Raises the priority, wakes startRecording, then reads until the flag clears, forwarding
         * each chunk. A non-positive read ends the loop. An exception posts MSG_AUDIO_FAILED but
         * the loop keeps running, so only stopRecording ends it in that case.
         */
        @Override
        public void run() {
            LogUtil.i("录音中-11>",toString()+"..."+frameCount);
            short[] bufferData = new short[bufferSize];
            int readSize =0;
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            synchronized (audioRecord) {
                audioRecord.notifyAll();
            }
            frameCount = 0;
            LogUtil.i("录音中 >",toString()+"..."+frameCount);
            while (isRunning()){
                try {
                    readSize = audioRecord.read(bufferData, 0, bufferSize);
                    // For example, a negative error code on the first pass posts MSG_AUDIO_FAILED;
                    // on any later pass the loop just ends without a message.
                    if (readSize <= 0) {
                        LogUtil.e("AudioRecordThread", frameCount + "Read PCM data failed! result = "+Integer.toString(readSize));
                        LogUtil.e("录音失败->"+Integer.toString(readSize)+"..."+frameCount);
                        setRunning(false);
                        if (frameCount == 0){
                            recorderHandler.removeMessages(MSG_AUDIO_FAILED);
                            recorderHandler.obtainMessage(MSG_AUDIO_FAILED).sendToTarget();
                        }
                    }
                    else if (frameCount ==0) {
                        LogUtil.i("录音成功>",Integer.toString(readSize)+"..."+frameCount);
                        recorderHandler.removeMessages(MSG_AUDIO_OK);
                        recorderHandler.obtainMessage(MSG_AUDIO_OK).sendToTarget();
                    }
                    frameCount ++;
                }
                catch (Exception e){
                    e.printStackTrace();
                    frameCount++;
                    LogUtil.e(toString(),".exception.audio.Read PCM data failed! result = "+Integer.toString(readSize));
                    readSize = 0;
                    recorderHandler.removeMessages(MSG_AUDIO_FAILED);
                    recorderHandler.obtainMessage(MSG_AUDIO_FAILED).sendToTarget();
                }

                // Only samples that were read are forwarded, and only while the recorder reports
                // recording.
                if (readSize > 0 && recorder.isRecording())
                    recorder.audioEncodeAndTransmit(bufferData, readSize);
            }
            synchronized (audioRecord) {
                audioRecord.notifyAll();
            }
        }
    }

    private AudioConfig audioConfig;

    /**
     * Built lazily once and then reused: defaults, then 44100 Hz, 16 bits, bitrate 65536, one
     * channel. The same object goes to both the Recorder and the audio thread.
     */
    public AudioConfig getAudioConfig() {
        if (null == audioConfig) {
            audioConfig = new AudioConfig();
            audioConfig.setDefaults();
            audioConfig.setSampleRate(44100);
            audioConfig.setBitsPerSample(16);
            audioConfig.setBitrate(65536);
            audioConfig.setChannels(1);
        }
        return audioConfig;
    }
    
    /**
     * Codes for recorderHandler. Every sender removes pending copies first, so at most one of each
     * is queued.
     */
    private final int MSG_AUDIO_OK = 100;
    private final int MSG_AUDIO_FAILED = 101;
    /**
     * Bound to the main looper, so recorder start and failure handling run on the main thread
     * whatever thread posted the message.
     */
    private Handler recorderHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_AUDIO_OK:
                    try {
                        LogUtil.i("mRecorderHandler", " 检测录音权限成功");
                        // Reached only after the first good audio read. A RecorderException is
                        // passed to the listener with its own code and message.
                        recorder.startRecord();
                    } catch (RecorderException e) {
                        e.printStackTrace();
                        LogUtil.e(toString(), "--AUDIO_RECORDER_OK" + e.getErrorCode() + e.getMessage());
                        if (listener != null) {
                            listener.onError(e.getErrorCode(), e.getMessage());
                        }
                    }
                    break;
                case MSG_AUDIO_FAILED:
                    // Audio failure stops the recorder and the audio thread, and reports code -3.
                    LogUtil.e(toString(), "--AUDIO_RECORDER_FAILED");
                    recorder.requestStop(false);
                    // Joins the audio thread on the main thread. After a failed first read the
                    // loop has already ended, so the join returns promptly.
                    if (audioThread != null) {
                        audioThread.stopRecording();
                        audioThread = null;
                    }
                    if (listener != null) {
                        listener.onError(-3, "Audio recorder start failed!");
                    }
                    break;
            }
        }
    };

    /**
     * getAudioConfig never returns null, so the only real test is whether a thread exists. If one
     * does, MSG_AUDIO_OK is posted at once and that thread is kept. A failure while creating or
     * starting stops the recorder and is rethrown as RecorderException -3.
     */
    private void startAudioRecording() throws RecorderException {
        LogUtil.i(toString(),"onBeginRecoder()-->viewPrepared:");
        if (null != getAudioConfig() && null == audioThread) {
            try {
                audioThread = new AudioCaptureThread();
                audioThread.init(audioConfig);
                LogUtil.i("onBeginRecoder","->写音频开始");
                audioThread.startRecording();
            } catch (Exception e) {
                LogUtil.i("onBeginRecoder","->写音频失败");
                recorder.requestStop(false);
                audioThread = null;
                throw new RecorderException(-3, "Audio recorder start failed!！", e);
            }
        } else {
            recorderHandler.removeMessages(MSG_AUDIO_OK);
            recorderHandler.obtainMessage(MSG_AUDIO_OK).sendToTarget();
        }
    }

}
