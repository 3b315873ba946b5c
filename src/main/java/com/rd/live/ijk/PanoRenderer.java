/*
 * GLSurfaceView renderer that draws the video through a chain of passes. The chain starts with a
 * screen pass that owns the video texture, followed by either the projection renderer for
 * panoramas or a texture pass in plane mode. The constructor builds the chain and then hands the
 * texture id to the player view. Each frame re-binds the surface texture, draws the chain from
 * that texture, and after a surface size change runs GlUtil.prepareTexture once. The projection
 * renderer is exposed so that gestures and the host view can change yaw, pitch and zoom or stop
 * its sensor.
 */
package com.rd.live.ijk;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.rd.live.ijk.mode.DisplayMode;
import com.rd.live.ijk.render.pipeline.ChainRenderer;
import com.rd.live.ijk.render.pipeline.RenderPass;
import com.rd.live.ijk.render.pipeline.ScreenPass;
import com.rd.live.ijk.render.pipeline.TexturePass;
import com.rd.live.ijk.render.projection.ProjectionRenderer;
import com.rd.live.ijk.util.GlUtil;
import com.rd.live.ijk.util.SettingHelper;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PanoRenderer implements GLSurfaceView.Renderer {

    public static String TAG = "PanoRender";
    private ProjectionRenderer projectionRenderer;
    private RenderPass renderPass;
    private TexturePass texturePass;
    private ChainRenderer chainRenderer;
    private SettingHelper settingHelper;
    private LivePlayerView videoView;
    /**
     * sourceDisabled is never set to true, so the screen pass always exists and the casts to
     * ScreenPass hold. pendingUpdate carries a size change from onSurfaceChanged into the next
     * onDrawFrame.
     */
    private boolean sourceDisabled, planeMode, pendingUpdate;
    private int viewWidth, viewHeight;

    public PanoRenderer(SettingHelper settingHelper, LivePlayerView videoView) {
        this.settingHelper = settingHelper;
        this.videoView = videoView;
        pendingUpdate = false;
        sourceDisabled = false;
        // Plane mode is fixed at construction; changing the display mode later does not rebuild
        // the chain.
        planeMode = settingHelper.getDisplayMode() == DisplayMode.PLANE_MODE;
        chainRenderer = new ChainRenderer();

        //创建流渲染通道，出来一个纹理并且和外面关联上实时更新
        if (!sourceDisabled) {
            this.renderPass = new ScreenPass(settingHelper.getContext());
        }
        // Added first so its video texture is the input that the following pass draws from.
        chainRenderer.addPass(this.renderPass);


        projectionRenderer = new ProjectionRenderer(settingHelper);
        if (!planeMode) {
            chainRenderer.addPass(projectionRenderer);
        } else {
            // Only added to the chain when a player view exists; its size then follows the video
            // size the view reports.
            texturePass = new TexturePass(settingHelper.getContext(), 3);
            if (this.videoView != null) {
                this.videoView.setVideoSizeListener(new LivePlayerView.VideoSizeListener() {
                    @Override
                    public void onVideoSize(int width, int height) {
                        texturePass.setSize(width, height);
                    }
                });
                chainRenderer.addPass(texturePass);
            }
        }
        chainRenderer.create();
        updateTexture();//这个要放在最后，因为绑定的纹理id需要上面的create（）执行完毕才有

    }

    /**
     * Valid only after the chain has been created, because the screen pass has no texture id
     * before that.
     */
    public void updateTexture() {
        if (!sourceDisabled && videoView != null)
            videoView.setTexture(((ScreenPass) renderPass).getRenderer().getTextureId());
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        // A new GL surface means new GL objects, so the passes are created again on the GL thread.
        chainRenderer.create();
    }

    public void onDrawFrame(GL10 gl10) {
        GLES20.glClearColor(0, 0, 0, 1);//清空颜色缓冲和深度测试
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        GLES20.glFrontFace(GLES20.GL_CW);//前向面设置为顺时针（右手螺旋定则纹理坐标）
        GLES20.glCullFace(GLES20.GL_BACK);//剔除背面
        GLES20.glEnable(GLES20.GL_CULL_FACE);//启用剔除


        if (!sourceDisabled) {
            if (videoView != null)
                videoView.setSurfaceTexture(((ScreenPass) renderPass).getSurfaceTexture());
            // 绑定原始视频纹理，让后续的效果处理链可以使用这个纹理添加视频效果
            chainRenderer.draw(((ScreenPass) renderPass).getRenderer().getTextureId());
        } else {
            chainRenderer.draw(0);
        }
        // Runs once after each size change, on the GL thread and after the chain has drawn at the
        // new size.
        if (pendingUpdate) {
            GlUtil.prepareTexture(viewWidth, viewHeight, settingHelper.getContext());
            pendingUpdate = false;
        }
        GLES20.glDisable(GLES20.GL_CULL_FACE);//关闭剔除
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        pendingUpdate = true;
        // The viewport covers the whole surface, and each pass is resized to match it.
        GLES20.glViewport(0, 0, width, height);
        chainRenderer.resize(width, height);
    }

    public ProjectionRenderer getProjectionRenderer() {
        return projectionRenderer;
    }
}
