/*
 * Drives the SDK's public controls (pause, continue, end, live push, notification and saved
 * settings) against a Robolectric service, and checks what reaches the app listener, the output
 * file, a socket peer and the cloud status. Each test builds a Recording, which initialises the
 * SDK and holds the service controller. A control call only queues a service intent, so each call
 * is followed by Recording.command with the message type that intent must carry, and command
 * delivers it. Listener results collect as strings in Recording.messages. Most checks poll with
 * Recording.await because encoding runs on background threads.
 */
package com.rd.recsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.os.Looper;

import com.rd.sc.base.capture.CaptureManager;
import com.rd.sc.base.settings.CaptureInfo;
import com.rd.sc.base.utils.SysUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class RecordControlsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null in tests that never build a Recording, which is why tearDown checks it before
     * destroying the service.
     */
    private Recording recording;

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        if (recording != null) {
            recording.service.destroy();
        }
        // Called unconditionally, so it also runs after tests that never initialised the SDK.
        RecSdkManager.exit(app);
    }

    /**
     * Every call returns the same path, screen.mp4 in the app's cache directory, so two calls in
     * one test name the same file.
     */
    private String file() {
        return new File(app.getCacheDir(), "screen.mp4").getPath();
    }

    /**
     * A real wall-clock wait for the encoder threads; an interrupt fails the test rather than
     * being swallowed.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void pauseStopsEncodingAndContinueResumesBothReportedToTheCloud() throws Exception {
        // LiveCloud is closed by try-with-resources when the test ends, whether it passes or
        // fails.
        try (LiveCloud cloud = new LiveCloud()) {
            Recording.microphone(true);
            recording = new Recording();
            String path = file();
            recording.startAndAwaitBegin(Recording.config(path, true));
            // Sets the service's liveId field by reflection once recording has begun; the status
            // checks below then expect the cloud's value for room1 to change with each control.
            Recording.set(recording.service.get(), "liveId", "L1");

            // pauseRec only queues a service intent; command(7) asserts its message type is 7 and
            // delivers it.
            RecSdkManager.pauseRec(app);
            recording.command(7);
            // Lets writes already in flight on the encoder threads land before the counts are
            // taken, so they are not mistaken for writes made after the pause.
            sleep(50);
            int audio = Recording.count(path, "AUDI");
            int frames = Recording.count(path, "VFRM");
            // A frame, 300 ms of main-looper time and 100 ms of real time would be enough to write
            // new records if encoding still ran, so equal counts show that both audio and video
            // stopped.
            recording.frameArrives();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
            sleep(100);
            assertEquals(audio, Recording.count(path, "AUDI"));
            assertEquals(frames, Recording.count(path, "VFRM"));
            // The test expects the cloud status for room1 to become 3 once the pause is reported.
            Recording.await("pausing reported", () -> status(cloud, "room1") == 3);

            // A second pause while paused reaches the app as "-3 null", the second entry in the
            // final list.
            RecSdkManager.pauseRec(app); // already paused
            recording.command(7);
            RecSdkManager.continueRec(app);
            recording.command(8);
            // Audio grows again on its own from the microphone thread, while video only grows when
            // frames are delivered, hence framesUntil for the VFRM count.
            Recording.await("audio again", () -> Recording.count(path, "AUDI") > audio);
            recording.framesUntil("frames again", () -> Recording.count(path, "VFRM") > frames);
            Recording.await("reconnection reported", () -> status(cloud, "room1") == 2);

            // Continue while not paused reaches the app as "-4 null".
            RecSdkManager.continueRec(app); // not paused
            recording.command(8);
            RecSdkManager.endRec(app);
            recording.command(3);
            Recording.await("end reported", () -> status(cloud, "room1") == 4);
            Recording.await("success", () -> recording.messages.contains("success " + path));
            // The exact list pins the order of begin, the two refusals and success, and shows no
            // other callback arrived.
            assertEquals(List.of("begin", "-3 null", "-4 null", "success " + path), recording.messages);
        }
    }

    /**
     * Wraps the cloud query so it can run inside a BooleanSupplier, which cannot throw checked
     * exceptions.
     */
    private static int status(LiveCloud cloud, String stream) {
        try {
            return cloud.status(stream);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void pauseOrContinueWhenNotRecordingFails() {
        recording = new Recording();
        RecSdkManager.startRec(app, Recording.config("", true), recording.listener);
        // startRec's intent is taken off the queue and never delivered, so no recording starts and
        // pause and continue meet a service with nothing recording.
        shadowOf(app).getNextStartedService();
        RecSdkManager.pauseRec(app);
        recording.command(7);
        RecSdkManager.continueRec(app);
        recording.command(8);
        // Lets anything posted to the main looper run before the listener messages are compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("-3 null", "-4 null"), recording.messages);
    }

    /** The service's live push, as doStart sets it up for an rtmp:// address. */
    private Recording livePush(String url) {
        Recording.microphone(true);
        Recording live = new Recording();
        // Set before start so startVideoCapture sees it; the push test later reads 1 back as the
        // recorder's recordType.
        Recording.set(live.service.get(), "nRecorderType", 1);
        live.start(Recording.config(url, true));
        // Returns right after the grant without waiting for begin, because the refused-connection
        // test never gets begin.
        live.grant();
        return live;
    }

    @Test
    public void livePushSendsTheStreamToTheAddressUntilEndRec() throws Exception {
        // Port 0 picks a free port, and a backlog of 1 is enough for the single push connection;
        // only the loopback address is bound.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String url = "rtmp://127.0.0.1:" + server.getLocalPort() + "/live/room1";
            recording = livePush(url);
            Recording.await("begin", () -> recording.messages.contains("begin"));
            // Blocks until the push connects; the first thing it sends is a PARM record in the
            // same tag, length, payload layout as the file records.
            try (Socket peer = server.accept()) {
                DataInputStream in = new DataInputStream(peer.getInputStream());
                byte[] tag = new byte[4];
                in.readFully(tag);
                assertEquals("PARM", new String(tag, "US-ASCII"));
                // The length is little-endian: readInt reads big-endian, so the bytes 10 00 00 00
                // give 0x10000000, and reverseBytes turns that into 16.
                byte[] params = new byte[Integer.reverseBytes(in.readInt())];
                in.readFully(params);
                assertTrue(new String(params, "UTF-8").startsWith("url=" + url + "\n"));
                assertEquals(1, Recording.get(Recording.get(recording.capture(), "recorder"), "recordType"));

                RecSdkManager.endRec(app);
                recording.command(3);
                Recording.await("success", () -> recording.messages.contains("success 直播录制结束"));
                // With a 5 s read timeout, the loop below fails the test with a
                // SocketTimeoutException unless the push closes its side after endRec; reaching -1
                // shows that it did.
                peer.setSoTimeout(5000);
                InputStream rest = peer.getInputStream();
                while (rest.read(new byte[4096]) >= 0) {
                    // the stream ends when the push stops
                }
            }
        }
    }

    @Test
    public void aPushWhoseListenerClosesIsAPushFailure() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            recording = livePush("rtmp://127.0.0.1:" + server.getLocalPort() + "/live/room1");
            Recording.await("begin", () -> recording.messages.contains("begin"));
            // Accepts the connection and closes it at once, so later sends find the peer gone.
            server.accept().close();
            // Frames must keep arriving so the push has data to send to the closed peer.
            recording.framesUntil("push failure", () -> !recording.messages.equals(List.of("begin")));
            assertEquals(List.of("begin", "-12 推送直播数据失败！"), recording.messages);
        }
    }

    @Test
    public void aRefusedConnectionIsAPushFailure() throws Exception {
        // The socket is opened only to obtain a free port and closed again, so the push's
        // connection to that port finds no listener.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        recording = livePush("rtmp://127.0.0.1:" + closed.getLocalPort() + "/live/room1");
        Recording.await("push failure", () -> !recording.messages.isEmpty());
        // No begin precedes the failure, so the refusal is reported before recording begins.
        assertEquals(List.of("-12 推送直播数据失败！"), recording.messages);
    }

    @Test
    public void theForegroundNotificationIsTheAppsOrTheDefault() {
        recording = new Recording();
        Recording.microphone(true);
        // No notification was set, so the foreground notification shown must carry the SDK's
        // default title and text.
        recording.start(Recording.config(file(), true));
        Notification shown = shadowOf(recording.service.get()).getLastForegroundNotification();
        assertEquals("录屏", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("正在录制屏幕", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Ends the first service and the SDK here, so the custom notification below is set on a
        // fresh initialisation.
        recording.service.destroy();
        RecSdkManager.exit(app);

        recording = new Recording();
        Notification custom = new Notification.Builder(app, "rec").setContentTitle("mine").build();
        RecSdkManager.setNotification(app, custom);
        // setNotification also goes through a service intent, which must carry message type 5 and
        // is delivered before the recording starts.
        recording.command(5);
        recording.startAndAwaitBegin(Recording.config(file(), true));
        RecSdkManager.endRec(app);
        recording.command(3);
        Recording.await("success", () -> recording.messages.contains("success " + file()));

        // startRec again at once; the grant comes after the first recording's release report.
        String second = new File(app.getCacheDir(), "second.mp4").getPath();
        // A new CaptureManager replaces the service's capMgr for the second start;
        // Recording.captureManager still refers to the first one.
        Recording.set(recording.service.get(), "capMgr", new CaptureManager(recording.service.get(), true, true));
        recording.start(Recording.config(second, true));
        // Advancing the main looper by 1200 ms before the grant runs any delayed work left from
        // the first recording's end while the second recording is starting.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1200));
        recording.grant();
        Recording.await("second recording", () -> Recording.count(second, "AUDI") >= 1);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1200));
        // The first recording's end must not have stopped the foreground of the second, and the
        // app's notification must still be the one shown.
        assertFalse(shadowOf(recording.service.get()).isForegroundStopped());
        assertEquals("mine", shadowOf(recording.service.get()).getLastForegroundNotification()
                .extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        RecSdkManager.endRec(app);
        recording.command(3);
        Recording.await("second success", () -> recording.messages.contains("success " + second));
        // Only after the second recording ends and its delayed main-looper work runs must the
        // service leave the foreground.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1200));
        assertTrue(shadowOf(recording.service.get()).isForegroundStopped());
    }

    @Test
    public void controlsBeforeInitilizeThrow() {
        assertThrows(IllegalStateException.class, () -> RecSdkManager.setNotification(app, null));
        assertThrows(IllegalStateException.class, () -> RecSdkManager.startRec(app, null, null));
        assertThrows(IllegalStateException.class, () -> RecSdkManager.endRec(app));
        assertThrows(IllegalStateException.class, () -> RecSdkManager.pauseRec(app));
        assertThrows(IllegalStateException.class, () -> RecSdkManager.continueRec(app));
    }

    @Test
    public void requestRootPermissionAnswersTheRootCheck() {
        // Compared with SysUtil.isRooted rather than a fixed value, so the test holds whatever
        // that check returns in this environment.
        assertEquals(SysUtil.isRooted(), RecSdkManager.requestRootPermission(app));
    }

    @Test
    public void captureSettingsRoundTripThroughPreferencesAndStartRecSavesThem() {
        recording = new Recording();
        // Empty save path and audio off; the settings must still be saved when the start message
        // is delivered.
        RecSdkConfig config = Recording.config("", false);
        config.getCaptureInfo().setVideoDefinition(2);
        config.getCaptureInfo().setCaptureMode(1);
        RecSdkManager.startRec(app, config, recording.listener);
        // Delivering the start message (type 2) is what the assertions below rely on to have
        // written the settings to preferences.
        recording.command(2);
        CaptureInfo loaded = new CaptureInfo();
        loaded.loadPreferences(app);
        assertEquals(2, loaded.getVideoDefinition());
        assertEquals(1, loaded.getCaptureMode());
        assertEquals(false, loaded.isRecordAudio());

        // After resetDefaults, a fresh CaptureInfo whose definition is set to 0 loads 1 from
        // preferences, so loadPreferences overwrites in-memory values with the stored ones.
        loaded.resetDefaults(app);
        CaptureInfo reloaded = new CaptureInfo();
        reloaded.setVideoDefinition(0);
        reloaded.loadPreferences(app);
        assertEquals(1, reloaded.getVideoDefinition());
        assertEquals(true, reloaded.isRecordAudio());
        assertEquals(CaptureInfo.defaultCaptureMode, reloaded.getCaptureMode());
    }
}
