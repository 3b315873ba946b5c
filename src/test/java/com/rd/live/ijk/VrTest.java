/*
 * Robolectric tests of the player in VR display mode, with GL calls logged by the GlCalls shadow
 * into a static list. Each test starts from a 1080x1920 Player whose SettingHelper is in VR mode.
 * Tests reach the private renderer, GL view and projection by reflection through Recording. They
 * drive them by calling renderer callbacks directly and dispatching synthetic touch and sensor
 * events. Assertions cover the pass chain, exact viewport and draw sequences, drag and pinch
 * gestures, sensor-driven motion mode, the dual-screen split and plane-mode scaling.
 */
package com.rd.live.ijk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.rd.live.ijk.mode.DisplayMode;
import com.rd.live.ijk.render.pipeline.ChainRenderer;
import com.rd.live.ijk.render.pipeline.ScreenPass;
import com.rd.live.ijk.render.pipeline.TexturePass;
import com.rd.live.ijk.render.projection.ProjectionRenderer;
import com.rd.live.ijk.util.SettingHelper;
import com.rd.recsdk.Recording;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlCalls.class)
public class VrTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Player player;
    private SettingHelper settings;

    @Before
    public void setUp() {
        // The list is static, so entries from an earlier test would otherwise leak into this one's
        // exact comparisons.
        GlCalls.calls.clear();
        player = new Player(1080, 1920);
        settings = new SettingHelper(context);
        settings.setDisplayMode(DisplayMode.VR_MODE);
        // VR mode must be set on the helper before it is handed over; a helper without it adds no
        // GL view, as the plain-player test shows.
        player.view.setSettingHelper(settings);
    }

    private PanoRenderer renderer() {
        return (PanoRenderer) Recording.get(player.view, "renderer");
    }

    private ProjectionRenderer projection() {
        return renderer().getProjectionRenderer();
    }

    private GLSurfaceView glView() {
        return (GLSurfaceView) Recording.get(player.view, "glView");
    }

    private void drawFrame() {
        // The renderer is called directly with no GL10 argument.
        renderer().onDrawFrame(null);
    }

    /** One finger from (x0, y0) to (x1, y1). */
    private void drag(float x0, float y0, float x1, float y1) {
        // All events share down time t and step 10 ms apart.
        long t = SystemClock.uptimeMillis();
        glView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // A midway move, so drag(500, 500, 400, 450) arrives as two moves of (-50, -25) each,
        // ending at (400, 450).
        glView().dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE,
                (x0 + x1) / 2, (y0 + y1) / 2, 0));
        glView().dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x1, y1, 0));
        glView().dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** Two fingers on a horizontal line, their distance going from span0 to span1. */
    private void pinch(float span0, float span1) {
        long t = SystemClock.uptimeMillis();
        // Centre of the 1080-wide view; fingers sit at 540 ± span / 2 on y = 900.
        float c = 540;
        glView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c - span0 / 2, 900, 0));
        // Pointer index 1, shifted into the action's index bits, marks the second finger going
        // down.
        glView().dispatchTouchEvent(two(t, t + 5, MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), span0));
        // Four steps spread the span linearly: pinch(200, 400) sends 250, 300, 350 and 400.
        for (int i = 1; i <= 4; i++) {
            glView().dispatchTouchEvent(two(t, t + 5 + i * 10, MotionEvent.ACTION_MOVE,
                    span0 + (span1 - span0) * i / 4));
        }
        // Only the second finger lifts; no final ACTION_UP follows.
        glView().dispatchTouchEvent(two(t, t + 60, MotionEvent.ACTION_POINTER_UP
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), span1));
    }

    private static MotionEvent two(long down, long time, int action, float span) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer 0 left of centre, so it matches the first finger's ACTION_DOWN position c -
            // span0 / 2.
            coords[i].x = 540 + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = 900;
        }
        // Two pointers, with zero meta and button state, precision 1 on both axes and zero device,
        // edge flags, source and flags.
        return MotionEvent.obtain(down, time, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void vrModeAddsOneGlViewWhosePanoRendererRunsTheChainOnTheVideoTexture() {
        // The player's texture view plus the added GL view; without VR mode only one child is
        // present.
        assertEquals(2, player.view.getChildCount());
        PanoRenderer renderer = renderer();
        ScreenPass screen = (ScreenPass) Recording.get(renderer, "renderPass");
        ChainRenderer chain = (ChainRenderer) Recording.get(renderer, "chainRenderer");
        // The chain runs ScreenPass first and the projection renderer after it.
        assertEquals(List.of(screen, projection()), Recording.get(chain, "passes"));
        // The player view is switched to an external surface; it then takes ScreenPass's
        // SurfaceTexture, as checked after drawing.
        assertTrue((Boolean) Recording.get(player.playerView, "externalSurface"));

        // The GL surface comes: the chain is made anew, sized and drawn on ScreenPass's texture,
        // into which the player view now renders.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
        drawFrame();
        assertSame(screen.getSurfaceTexture(), Recording.get(player.playerView, "surfaceTexture"));
        // The list must match exactly: two full-size viewports and one draw across
        // surface-created, surface-changed and one frame.
        assertEquals(List.of("viewport 0,0,1080,1920", "viewport 0,0,1080,1920", "draw"),
                GlCalls.calls);

        // A second call copies the settings and builds nothing twice.
        SettingHelper other = new SettingHelper(context);
        other.setDisplayMode(DisplayMode.VR_MODE);
        other.setSensitivityX(3f);
        player.view.setSettingHelper(other);
        assertEquals(2, player.view.getChildCount());
        assertSame(renderer, renderer());
        assertSame(settings, player.view.getSettingHelper());
        // The new helper's sensitivity lands in the original helper, which the view keeps.
        assertEquals(3f, settings.getSensitivityX(), 0f);

        // Stopped, then VR mode again: the old GL view is gone and one new one is added.
        GLSurfaceView old = glView();
        player.view.stopPlayback();
        player.view.setSettingHelper(other);
        assertEquals(2, player.view.getChildCount());
        // Child count stays 2, so the old GL view was removed and exactly one replacement added.
        assertTrue(player.view.indexOfChild(old) < 0);
    }

    @Test
    public void eachNewVideoFrameAsksTheGlViewToRender() throws Exception {
        // A one-element array, so the anonymous subclass can count into it.
        int[] renders = new int[1];
        GLSurfaceView counting = new GLSurfaceView(context) {
            @Override
            public void requestRender() {
                renders[0]++;
            }
        };
        Recording.set(player.view, "glView", counting);
        SurfaceTexture texture = (SurfaceTexture) Recording.get(player.playerView, "surfaceTexture");
        // The private static hook a SurfaceTexture uses to report a new frame; invoking it by
        // reflection acts as a frame arriving.
        java.lang.reflect.Method frame = SurfaceTexture.class.getDeclaredMethod("postEventFromNative",
                java.lang.ref.WeakReference.class);
        frame.setAccessible(true);
        frame.invoke(null, new java.lang.ref.WeakReference<>(texture));
        // The frame callback reaches the listener through the main looper, which must be run
        // before counting.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, renders[0]);
    }

    @Test
    public void aDragTurnsAndAPinchZoomsWithoutTurning() {
        drag(500, 500, 400, 450);
        // The drag moves dx = -100, dy = -50, and each pixel is expected to turn 0.2 degrees: yaw
        // 20, pitch 10.
        assertEquals(100 * 0.2f, projection().getYaw(), 0.01f);
        assertEquals(50 * 0.2f, projection().getPitch(), 0.01f);

        float fov = projection().getFieldOfView();
        float yaw = projection().getYaw();
        pinch(200, 400);
        // Spreading the fingers from 200 to 400 narrows the field of view, and the two-finger
        // moves are not taken as a turn.
        assertTrue(projection().getFieldOfView() < fov);
        assertEquals(yaw, projection().getYaw(), 0f);
    }

    @Test
    public void motionModeFollowsTheRotationSensorScaledAndDropsUnreliableReadings() {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // A rotation-vector sensor must be registered for motion mode to have one to listen to.
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        player.view.openMotionMode(true);
        drag(500, 500, 400, 450);
        // In motion mode a touch drag no longer turns the view.
        assertEquals(0f, projection().getYaw(), 0f);

        renderer().onSurfaceChanged(null, 1080, 1920);
        drawFrame();
        // The view matrix after this first frame is the baseline the sensor readings are compared
        // with.
        float[] identity = ((float[]) Recording.get(projection(), "view")).clone();
        // Rotation-vector values are x, y, z times sin(θ/2) plus cos(θ/2), so z = sin 15°, w = cos
        // 15° is a 30° turn about the device's z axis.
        float[] turned = {0f, 0f, (float) Math.sin(Math.toRadians(15)),
                (float) Math.cos(Math.toRadians(15))};
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotation).setValues(turned)
                .setAccuracy(SensorManager.SENSOR_STATUS_UNRELIABLE).build());
        drawFrame();
        // An unreliable reading is dropped and leaves the matrix untouched.
        assertArrayEquals(identity, (float[]) Recording.get(projection(), "view"), 0f);

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotation).setValues(turned)
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
        drawFrame();
        float[] once = ((float[]) Recording.get(projection(), "view")).clone();
        assertFalse(Arrays.equals(identity, once));

        // The same reading at sensitivity 2 must move the matrix again, so the sensitivity scales
        // the sensor turn.
        settings.setSensitivityX(2f);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotation).setValues(turned)
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
        drawFrame();
        assertFalse(Arrays.equals(once, (float[]) Recording.get(projection(), "view")));

        player.view.openMotionMode(false);
        drag(500, 500, 400, 450);
        // Back in touch mode the drag turns again: yaw goes from 0 to 20.
        assertEquals(20f, projection().getYaw(), 0.01f);

        SensorEventListener handler = (SensorEventListener) Recording.get(projection(), "sensorHandler");
        // stopPlayback has to unregister the projection's sensor listener.
        player.view.stopPlayback();
        assertFalse(shadowOf(sensors).hasListener(handler));
    }

    @Test
    public void dualScreenDrawsThePanoramaInEachHalf() {
        renderer().onSurfaceChanged(null, 1080, 1920);
        player.view.openDualScreenMode(true);
        GlCalls.calls.clear();
        drawFrame();
        // The 1080 width splits into two 540-wide viewports, left then right, each drawn once.
        assertEquals(List.of("viewport 0,0,540,1920", "draw", "viewport 540,0,540,1920", "draw"),
                GlCalls.calls);
        player.view.openDualScreenMode(false);
        GlCalls.calls.clear();
        drawFrame();
        assertEquals(List.of("viewport 0,0,1080,1920", "draw"), GlCalls.calls);
    }

    @Test
    public void motionAndDualScreenDoNothingBeforeVrMode() {
        Player plain = new Player(1080, 1920);
        SettingHelper helper = new SettingHelper(context);
        plain.view.setSettingHelper(helper);
        plain.view.openMotionMode(true);
        plain.view.openDualScreenMode(true);
        // Both calls are ignored, so the helper keeps its default touch control and single screen.
        assertEquals(DisplayMode.TOUCH, helper.getControlMode());
        assertEquals(DisplayMode.SINGLE_SCREEN, helper.getScreenMode());
        assertNull(Recording.get(plain.view, "glView"));
        assertEquals(1, plain.view.getChildCount());
    }

    @Test
    public void planeModeChainsATexturePassSizedByTheVideo() throws Exception {
        SettingHelper plane = new SettingHelper(context);
        plane.setDisplayMode(DisplayMode.PLANE_MODE);
        Player video = new Player(1080, 1920);
        // Built directly with plane settings and the video's player view, outside RdLivePlayer.
        PanoRenderer renderer = new PanoRenderer(plane, video.playerView);
        List<?> passes = (List<?>) Recording.get(Recording.get(renderer, "chainRenderer"), "passes");
        assertEquals(ScreenPass.class, passes.get(0).getClass());
        TexturePass texture = (TexturePass) passes.get(1);
        renderer.onSurfaceChanged(null, 1080, 1920);
        // The external surface is set before opening, so the video reaches the chain's texture.
        video.playerView.useExternalSurface();
        video.open(Player.mp4(1920, 1080, 5000));
        // A landscape 1920x1080 video in a portrait 1080x1920 surface; scaling waits for the
        // video's size to be read from the file.
        Recording.await("size", () -> texture.getScale()[1] != 1f);
        assertEquals(1f, texture.getScale()[0], 0f);
        // Y scale is surface aspect over video aspect: 0.5625 / 1.7778 ≈ 0.316, with x left at 1,
        // so the frame keeps the full width and shrinks vertically.
        assertEquals((1080f / 1920) / (1920f / 1080), texture.getScale()[1], 0.001f);

        // Passes as long as drawing returns without throwing.
        new PanoRenderer(plane, null).onDrawFrame(null); // no video view to hand the texture to
    }
}
