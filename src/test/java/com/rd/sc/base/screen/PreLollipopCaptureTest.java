package com.rd.sc.base.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.rd.sc.base.capture.CaptureManager;
import com.rd.sc.base.settings.CaptureInfo;
import com.rd.sc.base.utils.NativeUtil;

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

/**
 * The captures that CaptureManager uses below Android 5, started directly. The root helper
 * process they connect to (VideoCap in the app's files) is played by a copy of sleep.
 */
@RunWith(RobolectricTestRunner.class)
public class PreLollipopCaptureTest {
    private final Application app = RuntimeEnvironment.getApplication();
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

    @Before
    public void startVideoCap() throws Exception {
        NativeUtil.loadLibraries();
        File exe = new File(app.getFilesDir(), "VideoCap");
        Files.copy(new File("/bin/sleep").toPath(), exe.toPath());
        assertTrue(exe.setExecutable(true));
        videoCap = new ProcessBuilder(exe.getPath(), "60").start();
    }

    @After
    public void stopVideoCap() {
        videoCap.destroy();
    }

    private static CaptureInfo info(int videoDefinition) {
        CaptureInfo info = new CaptureInfo();
        info.setVideoDefinition(videoDefinition);
        return info;
    }

    @Test
    public void nativeCaptureRunsItsStepsAndStopsAtTheFirstFailure() {
        assertTrue(new NativeCapture(app, listener).startCapture(info(1), callback));
        assertEquals(List.of(), events);
        assertFalse(new NativeCapture(app, listener).startCapture(info(5), callback));
        assertEquals(List.of("failed"), events);
    }

    @Test
    public void textureCaptureFeedsTheEncoderUntilStoppedAndBroadcastsItsFailure() throws Exception {
        TextureCapture capture = new TextureCapture(app, listener);
        CaptureInfo info = info(1);
        String path = new File(app.getCacheDir(), "pre-l.mp4").getPath();
        info.setSavePath(path);
        assertTrue(capture.startCapture(info, callback));
        int[] result = {1};
        Thread encoder = new Thread(() -> result[0] = NativeUtil.startRecording(app, info, null));
        encoder.start();
        long end = System.currentTimeMillis() + 10000;
        while (new File(path).length() < 1000 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(new File(path).length() >= 1000);
        capture.stopCapture(true);
        encoder.join(10000);
        assertEquals(0, result[0]);
        assertEquals(List.of(), events);

        TextureCapture failing = new TextureCapture(app, listener);
        assertFalse(failing.startCapture(info(5), callback));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("push failed"), events);
    }
}
