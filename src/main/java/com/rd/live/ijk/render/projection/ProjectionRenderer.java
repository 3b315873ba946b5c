/*
 * Renders an equirectangular video inside a unit sphere with the camera at its centre, as one pass
 * of a ChainRenderer. Each draw first builds the view matrix, from yaw and pitch in touch mode or
 * from the sensor's latest rotation in motion mode. It then renders the sphere once per eye,
 * either across the full width or as two side-by-side halves in dual-screen mode. The control and
 * screen modes are read from the shared SettingHelper on every frame, so a mode change takes
 * effect on the next draw. The sensor rotation is shared between the rotation listener and draw
 * under the array's own lock.
 */
package com.rd.live.ijk.render.projection;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.rd.live.ijk.SensorHandler;
import com.rd.live.ijk.mode.DisplayMode;
import com.rd.live.ijk.render.pipeline.RenderPass;
import com.rd.live.ijk.util.GlUtil;
import com.rd.live.ijk.util.SettingHelper;

import java.nio.FloatBuffer;

/**
 * Draws the video as an equirectangular panorama on the inside of a sphere seen from its centre.
 * In touch mode the view turns by yaw and pitch; in motion mode it follows the rotation sensor,
 * which is started the first time motion mode is drawn. In dual-screen mode the panorama is drawn
 * twice, once in each half of the surface.
 */
public class ProjectionRenderer implements RenderPass {
    private static final String VERTEX = "uniform mat4 uMVP;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = uMVP * aPosition;\n"
            + "  vTexCoord = aTexCoord;\n"
            + "}\n";
    /**
     * 32 stacks by 64 slices, each cell two triangles, gives 32 * 64 * 6 = 12288 vertices.
     */
    private static final int STACKS = 32;
    private static final int SLICES = 64;
    private static final float MIN_FOV = 30f;
    private static final float MAX_FOV = 120f;

    private final SettingHelper settingHelper;
    /**
     * Built once per renderer and kept in a direct buffer that GL reads on each draw.
     */
    private final FloatBuffer sphere = buildSphere();
    /**
     * Starts as the identity, so motion mode shows the default view until the first sensor reading
     * arrives.
     */
    private final float[] sensorRotation = new float[16];
    private final float[] projection = new float[16];
    private final float[] view = new float[16];
    private final float[] mvp = new float[16];
    private SensorHandler sensorHandler;
    private int program;
    private int width, height;
    private float yaw, pitch;
    /**
     * Vertical field of view in degrees, kept between MIN_FOV and MAX_FOV by zoom.
     */
    private float fov = 75f;

    public ProjectionRenderer(SettingHelper settingHelper) {
        this.settingHelper = settingHelper;
        Matrix.setIdentityM(sensorRotation, 0);
    }

    public float getYaw() {
        return yaw;
    }

    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    public float getPitch() {
        return pitch;
    }

    /**
     * Pitch stays between straight down and straight up.
     */
    public void setPitch(float pitch) {
        // Example: setPitch(120) stores 90, and setPitch(-200) stores -90.
        this.pitch = Math.max(-90f, Math.min(90f, pitch));
    }

    /**
     * A factor above 1 zooms in (narrows the field of view), below 1 zooms out.
     */
    public void zoom(float factor) {
        if (factor > 0) {
            // Example: from 75, factor 1.5 gives 50 and factor 0.5 gives 150, which is clamped to
            // 120; factors of 0 or below are ignored.
            fov = Math.max(MIN_FOV, Math.min(MAX_FOV, fov / factor));
        }
    }

    public float getFieldOfView() {
        return fov;
    }

    @Override
    public void create() {
        program = GlUtil.createProgram(VERTEX, GlUtil.EXTERNAL_TEXTURE_FRAGMENT);
    }

    @Override
    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public int draw(int textureId) {
        updateView();
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0);
        if (settingHelper.getScreenMode() == DisplayMode.DUAL_SCREEN) {
            // Integer halves: for width 1081 the left eye gets 540 pixels and the right 541, so no
            // column is lost.
            int half = width / 2;
            drawEye(0, half);
            drawEye(half, width - half);
        } else {
            drawEye(0, width);
        }
        return textureId;
    }

    private void updateView() {
        // Leaving motion mode does not stop the sensor; only stopSensor does.
        if (settingHelper.getControlMode() == DisplayMode.MOTION) {
            startSensor();
            // The lock matches the listener's copy, so draw never sees a matrix that is half
            // updated.
            synchronized (sensorRotation) {
                System.arraycopy(sensorRotation, 0, view, 0, 16);
            }
        } else {
            Matrix.setIdentityM(view, 0);
            // rotateM post-multiplies, so vertices are turned by yaw about the vertical axis first
            // and then tilted by pitch about the camera's horizontal axis.
            Matrix.rotateM(view, 0, pitch, 1, 0, 0);
            Matrix.rotateM(view, 0, yaw, 0, 1, 0);
        }
    }

    private void startSensor() {
        // Guard that makes repeated calls from every motion-mode frame register only one handler.
        if (sensorHandler != null) {
            return;
        }
        sensorHandler = new SensorHandler();
        sensorHandler.setSettingHelper(settingHelper);
        sensorHandler.setRotationListener(new SensorHandler.RotationListener() {
            @Override
            public void onRotation(float[] rotation) {
                synchronized (sensorRotation) {
                    System.arraycopy(rotation, 0, sensorRotation, 0, 16);
                }
            }
        });
        sensorHandler.register();
    }

    /**
     * Stops the rotation sensor; the next draw in motion mode starts it again.
     */
    public void stopSensor() {
        if (sensorHandler != null) {
            sensorHandler.unregister();
            sensorHandler = null;
        }
    }

    private void drawEye(int left, int eyeWidth) {
        GLES20.glViewport(left, 0, eyeWidth, height);
        // The aspect ratio is per eye, so each half in dual mode gets its own narrower aspect;
        // height 0 falls back to 1. Near 0.1 and far 10 enclose the radius-1 sphere seen from its
        // centre.
        Matrix.perspectiveM(projection, 0, fov, height == 0 ? 1f : (float) eyeWidth / height,
                0.1f, 10f);
        // There is no model matrix: the sphere stays at the origin, and only the view rotates.
        Matrix.multiplyMM(mvp, 0, projection, 0, view, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVP"), 1, false, mvp, 0);
        GlUtil.drawVertices(program, sphere, 3, GLES20.GL_TRIANGLES, STACKS * SLICES * 6);
    }

    /**
     * Unit sphere as triangles of x, y, z, u, v; u follows longitude and v latitude.
     */
    private static FloatBuffer buildSphere() {
        // 12288 vertices times 5 floats (x, y, z, u, v) gives 61440 floats.
        float[] data = new float[STACKS * SLICES * 6 * 5];
        int i = 0;
        // Two triangles per cell, given as (slice, stack) offsets for the corners.
        int[][] corners = {{0, 0}, {1, 0}, {0, 1}, {0, 1}, {1, 0}, {1, 1}};
        for (int stack = 0; stack < STACKS; stack++) {
            for (int slice = 0; slice < SLICES; slice++) {
                for (int[] corner : corners) {
                    float u = (float) (slice + corner[0]) / SLICES;
                    float v = (float) (stack + corner[1]) / STACKS;
                    double lon = 2 * Math.PI * u;
                    // Latitude runs from 0 at v = 0 (the top, y = 1) to pi at v = 1 (the bottom, y
                    // = -1).
                    double lat = Math.PI * v;
                    // Example: u = 0.25, v = 0.5 gives lon = lat = pi/2, which is the point (1, 0,
                    // 0).
                    data[i++] = (float) (Math.sin(lat) * Math.sin(lon));
                    data[i++] = (float) Math.cos(lat);
                    data[i++] = (float) (Math.sin(lat) * Math.cos(lon));
                    data[i++] = u;
                    data[i++] = v;
                }
            }
        }
        return GlUtil.floatBuffer(data);
    }
}
