/*
 * Runs the capture classes CaptureManager uses below Android 5, with Build.VERSION.SDK_INT forced
 * to 19, and records every listener and callback event in order in events. Before each test, a
 * copy of the system sleep command runs as VideoCap in the app's files directory for 60 s.
 * stopVideoCap kills it, exits the SDK and restores SDK_INT. The tests check which events a
 * capture reports on success, on failure and after a stop, and that the frame count stops growing
 * once the capture is stopped.
 */
package com.rd.sc.base.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;
import android.os.Looper;

import com.rd.recsdk.RecSdkManager;
import com.rd.recsdk.Recording;
import com.rd.sc.base.capture.CaptureManager;
import com.rd.sc.base.settings.CaptureInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The captures that CaptureManager uses below Android 5, on a device forced to API 19. The root
 * helper process they connect to (VideoCap in the app's files) is played by a copy of sleep.
 */
@RunWith(RobolectricTestRunner.class)
public class PreLollipopCaptureTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both the manager listener and the capture callback append here, so one list shows the order
     * across the two.
     */
    private final List<String> events = new ArrayList<>();
    private Process videoCap;

    private final CaptureManager.CaptureListener listener = new CaptureManager.CaptureListener() {
        @Override
        public void onCompleted() {
            events.add("completed");
        }

        @Override
        public void onStarted() {
            events.add("started");
        }

        @Override
        public void onError(int errorNO, String msg) {
            events.add("error " + errorNO);
        }

        @Override
        public void onFailed() {
            events.add("failed");
        }

        @Override
        public void onRootDenied() {
            events.add("root denied");
        }

        @Override
        public void onStreamFailed() {
            events.add("stream failed");
        }

        @Override
        public void onReleased() {
            events.add("released");
        }
    };

    private final ScreenCaptureBase.CaptureCallback callback = new ScreenCaptureBase.CaptureCallback() {
        @Override
        public void onStarted() {
            events.add("capture started");
        }

        @Override
        public void onStopped() {
            events.add("capture stopped");
        }

        @Override
        public void onCaptureFailed() {
            events.add("capture failed");
        }

        @Override
        public void onPushFailed() {
            events.add("push failed");
        }
    };

    /** A device below Android 5: the SDK's own start loads SCNative19 there. */
    @Before
    public void startVideoCap() throws Exception {
        // Set first, so everything that follows, initilize included, sees API 19.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        RecSdkManager.initilize(app, "appId", "secret", false);
        File exe = new File(app.getFilesDir(), "VideoCap");
        // Files.copy throws if VideoCap already exists.
        Files.copy(new File("/bin/sleep").toPath(), exe.toPath());
        assertTrue(exe.setExecutable(true));
        // The 60 s argument keeps the process alive for the whole test; stopVideoCap destroys it.
        videoCap = new ProcessBuilder(exe.getPath(), "60").start();
    }

    @After
    public void stopVideoCap() {
        videoCap.destroy();
        RecSdkManager.exit(app);
        // Puts back the API level Robolectric is running the test at.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", RuntimeEnvironment.getApiLevel());
    }

    private static CaptureInfo info(int videoDefinition) {
        CaptureInfo info = new CaptureInfo();
        info.setVideoDefinition(videoDefinition);
        return info;
    }

    @Test
    public void nativeCaptureRunsItsStepsAndStopsAtTheFirstFailure() {
        // Definition 1 starts without any event, while definition 5 makes the start return false
        // and report failed once through the listener.
        assertTrue(new NativeCapture(app, listener).startCapture(info(1), callback));
        assertEquals(List.of(), events);
        assertFalse(new NativeCapture(app, listener).startCapture(info(5), callback));
        assertEquals(List.of("failed"), events);
    }

    @Test
    public void textureCaptureFeedsTheEncoderUntilStoppedAndBroadcastsItsFailure() throws Exception {
        // The service's capture start behind the licence: mode 0 stays below Android 5.
        CaptureManager manager = new CaptureManager(app, true, true);
        CaptureInfo info = info(1);
        info.setCaptureMode(0);
        String path = new File(app.getCacheDir(), "pre-l.mp4").getPath();
        info.setSavePath(path);
        manager.startCapture(info, listener, null);
        // The test delivers no frames here, so the capture must produce at least three on its own.
        Recording.await("frames", () -> Recording.count(path, "VFRM") >= 3);
        manager.stopCapture(true);
        Recording.await("completed", () -> events.contains("completed"));
        int frames = Recording.count(path, "VFRM");
        // 300 ms after completed the frame count must be unchanged, so stopping ends the feed to
        // the encoder.
        Thread.sleep(300);
        assertEquals(frames, Recording.count(path, "VFRM"));
        assertEquals(List.of("started", "completed"), events);
        events.clear();

        new TextureCapture(app, listener); // built, not yet started: the failure is not its own
        TextureCapture failing = new TextureCapture(app, listener);
        // Definition 5 fails the start, and idling the main looper must then deliver exactly one
        // push failed, from this capture's callback.
        assertFalse(failing.startCapture(info(5), callback));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("push failed"), events);
    }
}
