/*
 * Plays a video URI through an IjkMediaPlayer drawn into a SurfaceTexture, and serves as a
 * MediaController.MediaPlayerControl. openVideo() runs only once both a URI and a surface are
 * present. It replaces any old player with a new one whose internal listeners track currentState
 * and targetState, then forward events to the client's listeners. When a stream name is set,
 * completion or error code -10000 starts a status query through StatusHandler. Depending on the
 * reply, the view reopens on a returned RTMP URL, polls again every 6 s through the Handler until
 * 360 s have passed, or reports completion. Frames can go to an external texture, whose
 * frame-available callbacks ask the RenderCallback to render.
 */
package com.rd.live.ijk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.MediaController;

import com.rd.auth.LiveUtils;
import com.rd.auth.RdAuth;
import com.rd.http.AsyncHttpResponseHandler;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.pragma.DebugLog;

@SuppressLint("ClickableViewAccessibility")
class LivePlayerView extends TextureView implements MediaController.MediaPlayerControl {

    private static final String TAG = LivePlayerView.class.getName();

    private Uri videoUri;

    /**
     * Cached total length in ms. It is -1 while unknown; openVideo() and getDuration() reset it.
     */
    private long duration;
    // 状态: -1 错误, 0 空闲, 1 准备中, 2 已准备, 3 播放中, 4 暂停, 5 播放完成
    private int previousState = 0;
    private int currentState = 0;
    /**
     * The state callers asked for. start() and pause() set it even before a player is ready.
     */
    private int targetState = 0;
    /**
     * Null whenever no player exists; release() and stopPlayback() both set it back to null.
     */
    private IMediaPlayer mediaPlayer = null;

    /**
     * Shown when a player starts preparing; hidden on the first rendered frame or at the end of
     * buffering.
     */
    private View loadingView;

    private IMediaPlayer.OnCompletionListener completionListener;
    private IMediaPlayer.OnPreparedListener preparedListener;
    private IMediaPlayer.OnErrorListener errorListener;
    private IMediaPlayer.OnSeekCompleteListener seekCompleteListener;
    private IMediaPlayer.OnInfoListener infoListener;

    /**
     * Last percent reported by the buffering callback; reset to 0 for each new player.
     */
    private int bufferPercentage;
    /**
     * Seek target in ms, held while the player is still preparing and applied in onPrepared.
     */
    private long seekWhenPrepared;

    private boolean pausable = true;
    private boolean seekBackwardable = true;
    private boolean seekForwardable = true;

    /**
     * When true, onSurfaceTextureAvailable keeps the texture given through
     * setTexture()/setSurfaceTexture() instead of taking the view's own.
     */
    private boolean externalSurface = false;
    private Context context;
    /**
     * Starts at -1. It holds the position captured when the surface is destroyed; openVideo()
     * seeks to it if it is above 0, then sets it to 0.
     */
    private long savedPosition = -1;
    private VideoSizeListener videoSizeListener;
    private RenderCallback renderCallback;
    private PreparedSizeListener preparedSizeListener;

    public void setRenderCallback(RenderCallback renderCallback) {
        this.renderCallback = renderCallback;
    }

    public void setVideoSizeListener(VideoSizeListener videoSizeListener) {
        this.videoSizeListener = videoSizeListener;
    }

    /**
     * Wraps a GL texture name in a new SurfaceTexture. openVideo() binds the player to whatever
     * surfaceTexture holds when it runs, so this must come before the player opens to take effect.
     */
    public void setTexture(int texture) {
        surfaceTexture = new SurfaceTexture(texture);
        surfaceTexture.setOnFrameAvailableListener(frameAvailableListener);
    }

    /**
     * The renderer hands over its texture on every frame; a new one replaces the player's output.
     */
    @Override
    public void setSurfaceTexture(SurfaceTexture texture) {
        // Ignoring the same instance means repeated calls with one texture do not create a new
        // Surface each time.
        if (texture == null || texture == surfaceTexture) {
            return;
        }
        surfaceTexture = texture;
        surfaceTexture.setOnFrameAvailableListener(frameAvailableListener);
        if (mediaPlayer != null) {
            // A live player is moved to the new texture at once; otherwise the next openVideo()
            // picks it up.
            mediaPlayer.setSurface(new Surface(surfaceTexture));
        }
    }

    /**
     * Only affects later onSurfaceTextureAvailable calls; a texture already taken from the view
     * stays until replaced.
     */
    public void useExternalSurface() {
        externalSurface = true;
    }

    /**
     * SurfaceTexture.updateTexImage must run on the thread whose GL context owns the texture. The
     * matrix array needs 16 floats.
     */
    public void updateTexImage(float[] transformMatrix) {
        if (surfaceTexture != null) {
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(transformMatrix);
        }
    }

    void setPreparedSizeListener(PreparedSizeListener listener) {
        this.preparedSizeListener = listener;
    }

    public LivePlayerView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        setSurfaceTextureListener(surfaceTextureListener);


        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        currentState = 0;
        targetState = 0;
        // Makes the hardware volume keys adjust media volume while this Activity is in front.
        if (context instanceof Activity) {
            ((Activity)context).setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
    }

    private SurfaceTexture.OnFrameAvailableListener frameAvailableListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            // Called for every decoded frame, so a RenderCallback must be set before playback
            // produces frames.
            renderCallback.requestRender();
        }
    };

    private TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            renderCallback.onSurfaceSizeChanged(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // canPlay() is false for URIs starting with "rt", so for them the saved position is 0
            // and reopening starts fresh.
            if (canPlay()) {
                savedPosition = mediaPlayer.getCurrentPosition();
            } else {
                savedPosition = 0;
            }
            previousState = currentState;
            // Passing false keeps targetState across the surface loss.
            stopPlayback(false);
            // Blocks openVideo() until the surface comes back.
            surfaceAvailable = false;
            // TextureView releases only its own SurfaceTexture, so an external texture set through
            // setTexture() is kept.
            return true;
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            surfaceAvailable = true;
            if (!externalSurface) {
                surfaceTexture = surface;
            }
            // A URI set before the surface existed is opened here.
            openVideo();
        }
    };

    private SurfaceTexture surfaceTexture;
    /**
     * Wrapper handed to the player. openVideo() releases the old one before making a new one.
     */
    private Surface surface;
    /**
     * A non-empty name turns on the status-query path in the completion and error listeners.
     */
    private String streamName;

    void setVideoPath(String path, String streamName) {
        setVideoUri(Uri.parse(path));
        this.streamName = streamName;
        // Also cancels any pending status poll for the previous stream.
        handler.removeCallbacks(retryRunnable);
    }

    void setVideoPath(String path) {
        setVideoUri(Uri.parse(path));
        // An empty name sends completion and errors straight to the client listeners, with no
        // status queries.
        this.streamName = "";
    }

    void setVideoUri(Uri uri) {
        // The URI is dropped only when all four RdAuth checks return nonzero; any single zero lets
        // playback proceed.
        if (RdAuth.enableScreenBase() != 0 && RdAuth.enableScreenAdv() != 0 && RdAuth.enableLiveYun() != 0 && RdAuth.enableLiveBase() != 0) {
            Log.e("setVideoPath", "请检测直播直播权限!");
            return;
        }
        videoUri = uri;
        // Clears a pending seek for the old source. A position saved on surface loss can still
        // apply in openVideo().
        seekWhenPrepared = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    /**
     * Unlike stopPlayback(), this detaches the surface and stops before releasing, and it always
     * clears targetState. With no player, it only cancels the retry.
     */
    void release() {
        handler.removeCallbacks(retryRunnable);
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(null);
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = 0;
            targetState = 0;
        }
    }

    /**
     * Default 3000 ms. setTimeout() keeps it within 3000..30000.
     */
    private int timeoutMs = 3 * 1000;

    /**
     * 超时的时间
     *
     * @param timeout 限制在3s到30s之间
     */
    void setTimeout(int timeout) {
        // Clamps to 3000..30000 ms: 500 becomes 3000, 60000 becomes 30000. It takes effect at the
        // next openVideo() as the format option rw_timeout, in microseconds.
        timeout = Math.min(30 * 1000, timeout);
        timeout = Math.max(3 * 1000, timeout);
        timeoutMs = timeout;
    }

    private boolean surfaceAvailable = false;

    private boolean supportsMediaCodec() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Called from setVideoUri() and onSurfaceTextureAvailable(), so whichever of the URI or the
     * surface arrives second triggers the actual open.
     */
    private void openVideo() {
        if (videoUri == null || !surfaceAvailable) {
            // 等待url和surface
            return;
        }
        // Tell the music playback service to pause
        Intent i = new Intent("com.android.music.musicservicecommand");
        i.putExtra("command", "pause");
        context.sendBroadcast(i);
        // Tears down the old player first, so only one player holds the surface. targetState is
        // kept.
        stopPlayback(false);
        try {
            duration = -1;
            bufferPercentage = 0;
            IjkMediaPlayer ijkMediaPlayer = null;
            // videoUri was checked above, so a player is always created here.
            if (videoUri != null) {
                ijkMediaPlayer = new IjkMediaPlayer();
                IjkMediaPlayer.native_setLogLevel(3);
                // Hardware decoding (1) from API 16 on; software (0) below that.
                int codec = supportsMediaCodec() ? 1 : 0;
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", codec);
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 1);
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", IjkMediaPlayer.SDL_FCC_RV32);
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
                // Lets the player begin playing by itself once prepared, without a start() call.
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 1);
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "http-detect-range-support", 0);
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 48);
                // ijk expects microseconds: the default 3000 ms becomes 3,000,000.
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rw_timeout", timeoutMs * 1000L);
            }
            mediaPlayer = ijkMediaPlayer;
            // Listeners are attached before setDataSource/prepareAsync so that no early callback
            // is missed.
            mediaPlayer.setOnPreparedListener(internalPreparedListener);
            mediaPlayer.setOnVideoSizeChangedListener(videoSizeChangedListener);
            mediaPlayer.setOnCompletionListener(internalCompletionListener);
            mediaPlayer.setOnErrorListener(internalErrorListener);
            mediaPlayer.setOnBufferingUpdateListener(internalBufferingListener);
            mediaPlayer.setOnInfoListener(internalInfoListener);
            mediaPlayer.setOnSeekCompleteListener(internalSeekListener);
            if (videoUri != null)
                mediaPlayer.setDataSource(videoUri.toString());
            // The previous Surface is released before its replacement is created from the current
            // texture.
            if (surface != null) {
                surface.release();
            }
            surface = new Surface(surfaceTexture);
            mediaPlayer.setSurface(surface);

            mediaPlayer.setScreenOnWhilePlaying(true);
            // Returns at once; internalPreparedListener runs when preparation finishes.
            mediaPlayer.prepareAsync();
            if (loadingView != null && loadingView.getVisibility() != View.VISIBLE) {
                loadingView.setVisibility(View.VISIBLE);
            }
            // we don't set the target state here either, but preserve the
            // target state that was there before.
            currentState = 1;
            // State is 1 now, so for seekable URIs seekTo() only stores the value in
            // seekWhenPrepared. Example: savedPosition 42000 becomes seekWhenPrepared 42000, which
            // onPrepared applies. For "rt" URIs the seek is discarded.
            if (savedPosition > 0) {
                seekTo((int) savedPosition);
                savedPosition = 0;
            }
        } catch (IOException ex) {
            // Both catches mark the error state and call the internal error listener directly.
            // MEDIA_ERROR_UNKNOWN is not -10000, so this reaches the client's error listener
            // rather than a status query.
            DebugLog.e(TAG, "Unable to open content: " + videoUri, ex);
            currentState = -1;
            targetState = -1;
            internalErrorListener.onError(mediaPlayer, IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } catch (IllegalArgumentException ex) {
            DebugLog.e(TAG, "Unable to open content: " + videoUri, ex);
            currentState = -1;
            targetState = -1;
            internalErrorListener.onError(mediaPlayer, IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * Hides the previous view before the new one takes its place.
     */
    public void setLoadingView(View loadingView) {
        if (this.loadingView != null) {
            this.loadingView.setVisibility(View.GONE);
        }
        this.loadingView = loadingView;
    }

    /**
     * Passes each new size on; the aspect-ratio arguments are ignored.
     */
    private IMediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener = new IMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den) {

            if (null != videoSizeListener) {
                videoSizeListener.onVideoSize(width, height);
            }
        }
    };

    private IMediaPlayer.OnPreparedListener internalPreparedListener = new IMediaPlayer.OnPreparedListener() {
        public void onPrepared(IMediaPlayer mp) {
            currentState = 2;

            targetState = 3;

            // seekWhenPrepared may be changed after the seekTo() call
            int seekToPosition = (int) seekWhenPrepared;
            if (seekToPosition > 0) {
                seekTo(seekToPosition);
            }

            previousState = 0;

            int videoWidth = mp.getVideoWidth();
            int videoHeight = mp.getVideoHeight();

            // If the size is known, only preparedSizeListener is told. targetState was just set to
            // 3, so when the size is unknown start() is always called.
            if (videoWidth != 0 && videoHeight != 0) {
                if (preparedSizeListener != null) {
                    preparedSizeListener.onPreparedSize(videoWidth, videoHeight);
                }
            } else {
                // We don't know the video size yet, but should start anyway.
                // The video size might be reported to us later.
                if (targetState == 3) {
                    start();
                }
            }

            if (preparedListener != null) {
                // The client gets the view's current player, not the callback argument.
                preparedListener.onPrepared(mediaPlayer);
            }
        }
    };

    /**
     * Time of the last completion or error that began status polling. The RETRY handler stops
     * polling 360 s after it.
     */
    private long lastEventTime = 0;
    private IMediaPlayer.OnCompletionListener internalCompletionListener = new IMediaPlayer.OnCompletionListener() {
        public void onCompletion(IMediaPlayer mp) {
            DebugLog.d(TAG, "onCompletion");
            currentState = 5;
            targetState = 5;
            // With a stream name, completion does not reach the client here. Pending polls are
            // cancelled and a fresh status query starts; the client hears of completion only
            // through status 4 or the 360 s limit.
            if (!TextUtils.isEmpty(streamName)) {
                lastEventTime = System.currentTimeMillis();
                handler.removeCallbacks(retryRunnable);
                handler.removeMessages(RETRY);
                requestStatus(0, 0);
            } else if (completionListener != null) {
                completionListener.onCompletion(mediaPlayer);
            }
        }
    };


    private IMediaPlayer.OnErrorListener internalErrorListener = new IMediaPlayer.OnErrorListener() {
        public boolean onError(IMediaPlayer mp, int framework_err, int impl_err) {

            currentState = -1;
            targetState = -1;

            /* If an error handler has been supplied, use it and finish. */
            if (TextUtils.isEmpty(streamName) || framework_err != -10000) {
                if (errorListener != null) {
                    if (errorListener.onError(mediaPlayer, framework_err, impl_err)) {
                        return true;
                    }
                }
            } else {
                lastEventTime = System.currentTimeMillis();
                handler.removeCallbacks(retryRunnable);
                handler.removeMessages(RETRY);
                requestStatus(framework_err, impl_err);
                return true;
            }
            return true;
        }
    };

    /**
     * Created on first query and reused, so each query first resets its status.
     */
    private StatusHandler statusHandler;

    /**
     * Runs its callbacks on the main looper. onStart pauses playback, onSuccess parses the reply
     * into status, and onFinish acts on that status.
     */
    private class StatusHandler extends AsyncHttpResponseHandler {
        public StatusHandler(Looper looper) {
            super(looper);
        }

        /**
         * -1 means no usable reply.
         */
        private int status = -1;
        private String rtmpUrl;
        private int frameworkError = 0;
        private int implError = 0;

        public void setErrors(int frameworkError, int implError) {
            // Resets status so a result from an earlier query is never reused. If the request
            // fails, or code is not 200, status stays -1 and onFinish() schedules a retry.
            this.status = -1;
            this.frameworkError = frameworkError;
            this.implError = implError;
        }

        @Override
        public void onStart() {
            super.onStart();
            // Pausing also cancels any pending retryRunnable and sets targetState to 4.
            pause();
        }

        @Override
        public void onSuccess(String content) {
            super.onSuccess(content);
            try {
                // Expects an object with "code" and, on 200, a "data" object. A missing "status"
                // counts as 0. For status 2, a missing "url_rtmp" throws, which sets status back
                // to -1.
                JSONObject obj = new JSONObject(content);
                final int code = obj.getInt("code");
                if (code == 200) {
                    JSONObject data = obj.getJSONObject("data");
                    status = data.optInt("status", 0);
                    if (status == 2) {
                        rtmpUrl = data.getString("url_rtmp");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                status = -1;
            }
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // Status 2: drop the old player, open the returned URL under the same stream name,
            // then start() records targetState 3.
            if (status == 2) {
                release();
                setVideoPath(rtmpUrl, streamName);
                start();
            } else if (status == 3) { //等待
                // Status 3: releases the player, tells the info listener, then posts RETRY so that
                // another query follows in 6 s.
                release();
                if (infoListener != null) {
                    infoListener.onInfo(mediaPlayer, 103, 103);
                }
                handler.removeMessages(RETRY);
                handler.sendEmptyMessage(RETRY);
            } else if (status == 4) {//结束
                // Status 4 cancels polling and reports completion only when a completion listener
                // is set.
                if (completionListener != null) {
                    handler.removeCallbacks(retryRunnable);
                    handler.removeMessages(RETRY);
                    completionListener.onCompletion(mediaPlayer);
                }
            } else {//其他状态，稍后重新查询
                // Covers -1, 0, a non-200 code and any other value: polling goes on through RETRY.
                handler.removeCallbacks(retryRunnable);
                handler.sendEmptyMessage(RETRY);
            }
        }
    }

    interface PreparedSizeListener {
        void onPreparedSize(int width, int height);
    }

    public interface RenderCallback {

        void requestRender();

        void onSurfaceSizeChanged(int width, int height);
    }

    interface VideoSizeListener {
        void onVideoSize(int width, int height);
    }

    /**
     * Message code handled by the Handler below to schedule the next status poll.
     */
    private static final int RETRY = 103;

    /**
     * Records the error pair and asks LiveUtils for the status of streamName; the reply arrives in
     * StatusHandler.
     */
    private void requestStatus(int framework_err, int impl_err) {

        if (statusHandler == null) {
            statusHandler = new StatusHandler(Looper.getMainLooper());
        }
        statusHandler.setErrors(framework_err, impl_err);
        LiveUtils.getinfo(statusHandler, streamName);
    }

    /*
     * release the media player in any state
     */
    private void stopPlayback(boolean clearTargetState) {
        handler.removeCallbacks(retryRunnable);
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = 0;
            if (clearTargetState) {
                targetState = 0;
            }
        }
    }

    // ----------------------------------------------------------------------
    // Public Method
    // ----------------------------------------------------------------------
    public void start() {
        // The player is started only in states 2 to 5; otherwise only targetState is recorded. A
        // pending status poll is cancelled either way.
        if (isInPlaybackState()) {
            mediaPlayer.start();
            currentState = 3;
        }
        handler.removeCallbacks(retryRunnable);
        targetState = 3;
    }

    /**
     * Pauses only a player that is actually playing, but always records targetState 4 and cancels
     * a pending poll.
     */
    public void pause() {
        handler.removeCallbacks(retryRunnable);
        if (isInPlaybackState()) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                currentState = 4;
            }
        }

        targetState = 4;
    }

    /**
     * 得到总时间
     */
    public int getDuration() {
        // Only a positive value is cached, so a player reporting 0 is asked again on each call.
        // Outside playback states, -1 is returned.
        if (isInPlaybackState()) {
            if (duration > 0) {
                return (int) duration;
            }
            duration = mediaPlayer.getDuration();
            return (int) duration;
        }
        duration = -1;
        return (int) duration;
    }

    /**
     * Outside playback, returns savedPosition: -1 before any surface loss, 0 after openVideo() has
     * used it.
     */
    public int getCurrentPosition() {
        if (isInPlaybackState()) {
            return (int) mediaPlayer.getCurrentPosition();
        }
        return (int) savedPosition;
    }

    private boolean canPlay() {
        // Needs a player and a URI whose text does not begin with "rt". This gates seeking and
        // position saving.
        return mediaPlayer != null && videoUri != null && !videoUri.toString().startsWith("rt");
    }

    /**
     * Three cases: seek now in playback states, defer while preparing, or clear the pending seek
     * for URIs that canPlay() rejects.
     */
    public void seekTo(int msec) {
        if (canPlay()) {
            if (isInPlaybackState()) {
                mediaPlayer.seekTo(msec);
                seekWhenPrepared = 0;
            } else {
                seekWhenPrepared = msec;
            }
        } else {
            seekWhenPrepared = 0;
        }
    }

    public boolean isPlaying() {
        if (isInPlaybackState()) {
            if (mediaPlayer.isPlaying()) {
                return true;
            }
        }
        return false;
    }

    public int getBufferPercentage() {
        if (mediaPlayer != null) {
            return bufferPercentage;
        }
        return 0;
    }

    protected boolean isInPlaybackState() {
        // True only for states 2, 3, 4 and 5 with a player present.
        return (mediaPlayer != null && currentState != -1 && currentState != 0 && currentState != 1);
    }

    public boolean canPause() {
        return pausable;
    }

    public boolean canSeekBackward() {
        // Recomputed on every call from canPlay(), so it follows the current URI and player.
        seekBackwardable = canPlay();
        return seekBackwardable;
    }

    public boolean canSeekForward() {
        seekForwardable = canPlay();
        return seekForwardable;
    }

    public int getAudioSessionId() {
        return 0;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the view. On RETRY: if
     * more than 360 s have passed since lastEventTime, completion is reported; otherwise a status
     * query is posted after 6 s. Example: an event at t and RETRY at t+100 s lead to a query at
     * t+106 s; RETRY at t+361 s ends polling.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RETRY:
                    handler.removeCallbacks(retryRunnable);
                    if (System.currentTimeMillis() - lastEventTime > 360 * 1000) {
                        if (completionListener != null) {
                            completionListener.onCompletion(mediaPlayer);
                        }
                    } else {
                        handler.postDelayed(retryRunnable, 6 * 1000);
                    }
                    break;
            }
        }
    };

    /**
     * Runs a fresh status query with no error codes.
     */
    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            requestStatus(0, 0);
        }
    };

    /**
     * Register a callback to be invoked when the media file is loaded and ready to go.
     *
     * @param l The callback that will be run
     */
    void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        preparedListener = l;
    }

    /**
     * Register a callback to be invoked when the end of a media file has been reached during playback.
     *
     * @param l The callback that will be run
     */
    void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        completionListener = l;
    }

    /**
     * Register a callback to be invoked when an error occurs during playback or setup.
     *
     * @param l The callback that will be run
     */
    void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        errorListener = l;
    }

    /**
     * Register a callback to be invoked when the status of a network stream's buffer has changed.
     *
     * @param l The callback that will be run.
     */
    void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener l) {
        bufferingUpdateListener = l;
    }

    /**
     * Register a callback to be invoked when a seek operation has been completed.
     *
     * @param l The callback that will be run
     */
    void setOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener l) {
        seekCompleteListener = l;
    }

    /**
     * Register a callback to be invoked when an informational event occurs during playback or setup.
     *
     * @param l The callback that will be run
     */
    void setOnInfoListener(IMediaPlayer.OnInfoListener l) {
        infoListener = l;
    }

    /*
     * Listeners area
     */
    private IMediaPlayer.OnBufferingUpdateListener bufferingUpdateListener;
    /**
     * Stores the percent for getBufferPercentage() before forwarding it.
     */
    private IMediaPlayer.OnBufferingUpdateListener internalBufferingListener = new IMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
            bufferPercentage = percent;
            if (bufferingUpdateListener != null) {
                bufferingUpdateListener.onBufferingUpdate(mp, percent);
            }
        }
    };

    /**
     * Hides the loading view on the first rendered frame or at the end of buffering, then forwards
     * every event. It always returns true.
     */
    private IMediaPlayer.OnInfoListener internalInfoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            if (loadingView != null) {
                if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    if (loadingView.getVisibility() == View.VISIBLE) {
                        loadingView.setVisibility(View.GONE);
                    }
                } else if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    if (loadingView.getVisibility() == View.VISIBLE) {
                        loadingView.setVisibility(View.GONE);
                    }
                }
            }


            if (infoListener != null) {
                infoListener.onInfo(mp, what, extra);
            }
            return true;
        }
    };
    /**
     * Only logs and forwards; no internal state changes on seek completion.
     */
    private IMediaPlayer.OnSeekCompleteListener internalSeekListener = new IMediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(IMediaPlayer mp) {
            DebugLog.d(TAG, "onSeekComplete");
            if (seekCompleteListener != null) {
                seekCompleteListener.onSeekComplete(mp);
            }
        }
    };

}
