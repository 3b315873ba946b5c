/*
 * A LinearLayout that hosts the video player view and, in VR mode, a GLSurfaceView that draws the
 * video through PanoRenderer. The player view is sized either to cover the layout (fullScreen,
 * cropping the overflow) or to fit inside it (letterboxed). The size is recalculated when the
 * video size arrives and on every layout pass, and the lower-right corner minus 45dp is reported
 * to a screen-location listener. Seek, start, pause and the listener setters forward to the player
 * view; start and pause also resume and pause the GL view. Touch handling, motion and dual-screen
 * modes only take effect after setSettingHelper has set up VR mode.
 */
package com.rd.live.ijk;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.rd.live.ijk.mode.DisplayMode;
import com.rd.live.ijk.util.SettingHelper;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class RdLivePlayer extends LinearLayout {

    //当前的打开模式：VR视频播放、自由视角、普通播放
    public void setSettingHelper(SettingHelper settingHelper)
    {
        // A null argument leaves the current settings untouched.
        if(settingHelper == null) return;
        // The first settings object is kept by reference. Later ones are copied into it field by
        // field, so the renderer and gesture handler, which hold that first object, see the new
        // values.
        if(this.settingHelper == null)
        {
            this.settingHelper = settingHelper;
        }//已有配置时，复制新配置的各项设置
        else{
            this.settingHelper.setContext(settingHelper.getContext());
            this.settingHelper.setDisplayMode(settingHelper.getDisplayMode());
            this.settingHelper.setSensitivityX(settingHelper.getSensitivityX());
            this.settingHelper.setSensitivityY(settingHelper.getSensitivityY());
            this.settingHelper.setScreenMode(settingHelper.getScreenMode());
            this.settingHelper.setControlMode(settingHelper.getControlMode());
        }

        //VR模式下创建GL渲染视图
        if(this.settingHelper.getDisplayMode() == DisplayMode.VR_MODE)
        {
            // Switched before PanoRenderer is constructed, because its constructor passes the
            // video texture id to this player view.
            playerView.useExternalSurface();
            if(glView == null){
                glView = new GLSurfaceView(m_Context);
                glView.setEGLContextClientVersion(2);
                addView(glView);

                renderer = new PanoRenderer(this.settingHelper, playerView);

                glView.setRenderer(renderer);//这个是OPENGL的逻辑循环渲染绘制
                // Frames are drawn only when requestRender is called, which the player view's
                // render callback does below.
                glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

                glView.setClickable(true);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // setPreserveEGLContextOnPause exists from API 11 onward; keeping the context
                    // means GL textures survive pause and resume.
                    glView.setPreserveEGLContextOnPause(true);//设置保留上下文
                }

                gestureHandler = new GestureHandler(this.settingHelper, renderer);
                glView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return handleTouchEvent(event);
                    }
                });

            }
        }
    }

    //移动模式
    public void openMotionMode(boolean isOpenMotionMode)
    {
        // Without a GL view this does nothing; the control mode is read by the gesture handler,
        // which rotates on drag only in TOUCH mode.
        if(glView != null){
            settingHelper.setControlMode(isOpenMotionMode?DisplayMode.MOTION:DisplayMode.TOUCH);
        }
    }

    //双屏模式
    public void openDualScreenMode(boolean isOpenDualScreenMode)
    {
        if(glView != null){
            settingHelper.setScreenMode(isOpenDualScreenMode?DisplayMode.DUAL_SCREEN:DisplayMode.SINGLE_SCREEN);
        }
    }

    //获得当前的播放模式
    public SettingHelper getSettingHelper(){return this.settingHelper;}

    public interface ScreenLocationListener {
        void onScreenLocation(int x, int y);
    }

    /**
     * Set by the prepared-size callback. The values stay zero until then, and onLayout and
     * enableFullScreen skip layout while they are zero.
     */
    private float videoWidth, videoHeight;
    private LivePlayerView playerView;
    private GLSurfaceView glView = null;
    private PanoRenderer renderer;
    private SettingHelper settingHelper = null;//最新拿到的播放配置
    private GestureHandler gestureHandler;
    public Context m_Context;
    public RdLivePlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_Context = context;
        setBackgroundColor(Color.BLACK);
        initDensity(m_Context);

        playerView = new LivePlayerView(context);

        playerView.setPreparedSizeListener(new LivePlayerView.PreparedSizeListener() {
            @Override
            public void onPreparedSize(int width, int height) {
                videoWidth = width;
                videoHeight = height;
                // Remembered for onConfigurationChanged, which uses it to decide fullScreen when
                // the device turns to portrait.
                landscape = videoWidth >= videoHeight;
                layoutVideo(videoWidth, videoHeight);
            }
        });

        playerView.setRenderCallback(new LivePlayerView.RenderCallback() {
            @Override
            public void requestRender() {
                if (glView != null) {
                    glView.requestRender();
                }
            }

            @Override
            public void onSurfaceSizeChanged(int width, int height) {
                if (glView != null) {
                    // In full screen the GL view spans the whole display; otherwise it matches the
                    // player view's bounds.
                    if (isFullScreen()) {
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        ((WindowManager) m_Context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
                        glView.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
                    } else {
                        glView.layout(playerView.getLeft(), playerView.getTop(), playerView.getRight(), playerView.getBottom());
                    }
                }
            }
        });
        addView(playerView);

    }

    /**
     * Reached only through the GL view's touch listener, which exists only once gestureHandler has
     * been created alongside it.
     */
    public boolean handleTouchEvent(MotionEvent event){
        return gestureHandler.handleTouch(event);
    }



    private int previousOrientation, currentOrientation;
    private void layoutVideo(float w, float h) {
        int videoHeight, videoWidth, leftMargin, topMargin;

        // Snapshot that onConfigurationChanged compares against; it is only refreshed here.
        previousOrientation = getResources().getConfiguration().orientation;
        currentOrientation = previousOrientation;

        final int screenWidth = getWidth();
        final int screenHeight = getHeight();
        final float width = screenWidth, height = screenHeight;

        if (fullScreen) {
           // Compares the video aspect ratio with the layout's. For example, a 1920x1080 video in
           // a 1080x1920 layout (1.78 >= 0.56) gets height 1920, width 3413 and leftMargin -1166,
           // cropping both sides equally.
           if ((float) (w / (h + .0)) >= (float) (screenWidth / (screenHeight + .0))) {
                videoHeight = (int) height;
                videoWidth = (int) (w * (height / h));
                leftMargin = (int) -((videoWidth - width) / 2);
                topMargin = 0;
                playerView.layout(leftMargin, topMargin, leftMargin + videoWidth, topMargin + videoHeight);
                // 通知调整屏幕标志位置
                notifyScreenLocation(leftMargin+videoWidth, topMargin+videoHeight);
            } else {
                // A video narrower than the layout is scaled to the layout width and cropped
                // equally at the top and bottom.
                videoWidth = (int) width;
                videoHeight = (int) (h * (width / w));
                leftMargin = 0;
                topMargin = (int) -((videoHeight - height) / 2);
                playerView.layout(leftMargin, topMargin, leftMargin + videoWidth, topMargin + videoHeight);
                // 通知调整屏幕标志位置
                notifyScreenLocation(leftMargin+videoWidth, topMargin+videoHeight);
            }
        } else {
            // Fit mode uses the smaller scale and centres the video. For example, 1920x1080 in
            // 1080x1920 gives a scale of 0.5625, a size of 1080x607 and topMargin 656.
            double scale = Math.min(height / h, width / w);
            videoWidth = (int) (w * scale);
            videoHeight = (int) (h * scale);
            leftMargin = (int) ((width - videoWidth) / 2);
            topMargin = (int) ((height - videoHeight) / 2);
            playerView.layout(leftMargin, topMargin, leftMargin + videoWidth, topMargin + videoHeight);
            // 通知调整屏幕标志位置
            notifyScreenLocation(leftMargin+videoWidth, topMargin+videoHeight);
        }
    }


    /**
     * px = dp * density
     */
    private int dpToPx(float dp) {
        // Rounds to the nearest pixel; for example, 45dp at density 2.75 gives 123.75, which
        // rounds to 124.
        return Math.round(density * dp);
    }
    private float density = 1f;// 密度因子
    private void initDensity(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        density = displayMetrics.density;
    }
    /**
     * The arguments are the player view's right and bottom edges, so the listener receives a point
     * 45dp up and left from the video's lower-right corner.
     */
    private void notifyScreenLocation(int left, int top) {
        if (screenLocationListener != null) {
            // 45dp
            int margin = dpToPx(45);
            screenLocationListener.onScreenLocation(left - margin, top -
                    margin);
        }
    }

    public void seekTo(int msec) {
        playerView.seekTo(msec);
    }

    public void setVideoPath(String path) {
        playerView.setVideoPath(path);
    }

    public void setVideoPath(String path,String streamName) {
        playerView.setVideoPath(path,streamName);
    }

    public int getCurrentPosition() {
        return playerView.getCurrentPosition();
    }

    public boolean isPlaying() {
        return playerView.isPlaying();
    }

    public boolean canSeek() {
        return playerView.canSeekBackward() || playerView.canSeekForward();
    }

    public void pause() {
        // The GL view is paused before the player so no frame is requested into a paused renderer.
        if(glView != null){
            this.glView.onPause();
        }
        playerView.pause();
    }

    public void start() {
        if(glView != null){
            this.glView.onResume();
        }
        playerView.start();
    }

    /**
     * The GL view is removed and the rotation sensor stopped. Afterwards, render and layout
     * callbacks find glView null and do nothing.
     */
    public void stopPlayback() {
        if (glView != null) {
            removeView(glView);
            renderer.getProjectionRenderer().stopSensor();
        }
        renderer = null;
        glView = null;
        playerView.release();
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        playerView.setOnPreparedListener(listener);
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        playerView.setOnCompletionListener(listener);
    }

    public void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener listener) {
        playerView.setOnBufferingUpdateListener(listener);
    }

    public void setOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener listener) {
        playerView.setOnSeekCompleteListener(listener);
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        playerView.setOnErrorListener(listener);
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        playerView.setOnInfoListener(listener);
    }



    public void setMediaBufferingIndicator(View mediaBufferingIndicator) {
        playerView.setLoadingView(mediaBufferingIndicator);
    }

    public void setTimeOut(int timeOut) {
        if (playerView != null) {
            playerView.setTimeout(timeOut);
        }
    }

    public TextureView getTextureView() {
        return playerView;
    }


    private boolean fullScreen = true;

    /**
     * Acts only when the value actually changes. The player view is laid out again only once the
     * video size is known, and the GL view is re-laid to match.
     */
    public void enableFullScreen(boolean fill) {
        // play aspect ratio directly or fit to width/height
        if (fullScreen != fill) {
            fullScreen = fill;
            if (videoWidth != 0 && videoHeight != 0 && playerView != null) {
                layoutVideo(videoWidth, videoHeight);
                if(glView != null){
                    if (isFullScreen()) {
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        ((WindowManager)m_Context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
                        glView.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
                    } else {
                        glView.layout(playerView.getLeft(), playerView.getTop(), playerView.getRight(), playerView.getBottom());
                    }
                }
            }
        }
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    @Override
    protected void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        currentOrientation = newConfig.orientation;
        // Turning to landscape switches to fit mode. Turning to portrait fills only for videos
        // that are taller than wide. The new size is applied by the next onLayout, not here.
        if (newConfig.orientation != previousOrientation) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                fullScreen = false;
            } else {
                fullScreen = !landscape;
            }
        }
    }

    private boolean landscape = false;
    private ScreenLocationListener screenLocationListener;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Runs after the LinearLayout has placed its children, so the player view's own bounds
        // replace that placement on every pass.
        super.onLayout(changed, l, t, r, b);
        if (videoWidth != 0 && videoHeight != 0) {
            layoutVideo(videoWidth, videoHeight);
        }
    }

    public void setScreenLocation(ScreenLocationListener listener) {
        this.screenLocationListener = listener;
    }
}
