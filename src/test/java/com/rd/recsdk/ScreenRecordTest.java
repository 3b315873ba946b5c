/*
 * Records the screen and microphone to a file through the full start and grant path, then checks
 * the output records, the listener messages and the cleanup of the capture. Tests build a
 * Recording, usually through startAndGrant, which starts, grants and waits for begin. They then
 * read the tagged records written to the path with Recording.records and count. Failure cases
 * replace the microphone, refuse the grant or give an unwritable path, and check the exact message
 * the app listener gets. tearDown needs recording to be set, so every test assigns it.
 */
package com.rd.recsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rd.sc.base.activity.VerifyActivity;
import com.rd.sc.base.screen.MediaProjectionCapture;
import com.rd.sc.base.screen.ScreenCaptureBase;
import com.rd.sc.base.settings.CaptureInfo;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecordTest {

    private Recording recording;

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        recording.service.destroy();
        RecSdkManager.exit(recording.app);
    }

    private String startAndGrant(boolean audio) {
        recording = new Recording();
        // Returns the path so the test can read the records written there.
        String path = new File(recording.app.getCacheDir(), "screen.mp4").getPath();
        recording.startAndAwaitBegin(Recording.config(path, audio));
        return path;
    }

    @Test
    public void anAppWithoutSavePathGetsMinusOne() {
        recording = new Recording();
        // Here startRec's intent is delivered with command(2), so the service's own start checks
        // the empty path and reports -1 with its message.
        RecSdkManager.startRec(recording.app, Recording.config("", true), recording.listener);
        recording.command(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("-1 视频输出路径不能为空"), recording.messages);
    }

    @Test
    public void recordsTheScreenAndMicrophoneToTheFileUntilEndRec() throws Exception {
        Recording.microphone(true);
        String path = startAndGrant(true);
        Object capture = recording.capture();
        // Taken now so the test can later check that the audio thread ended after endRec.
        Thread audio = (Thread) Recording.get(capture, "audioThread");

        recording.framesUntil("frames", () -> Recording.count(path, "VFRM") >= 2);
        Recording.await("audio", () -> Recording.count(path, "AUDI") >= 2);

        // A second start while recording is refused.
        recording.start(Recording.config(path, true));
        Recording.await("refusal", () -> recording.messages.contains("-2 null"));

        RecSdkManager.endRec(recording.app);
        recording.command(3);
        Recording.await("success", () -> recording.messages.contains("success " + path));
        assertEquals(List.of("begin", "-2 null", "success " + path), recording.messages);
        // After success the audio thread must finish, and the capture must have cleared its
        // virtual display and media projection.
        Recording.await("audio thread end", () -> !audio.isAlive());
        assertNull(Recording.get(capture, "virtualDisplay"));
        assertNull(Recording.get(capture, "mediaProjection"));

        // The first record must be PARM, a UTF-8 text of key=value lines that includes the save
        // path as url.
        List<Object[]> records = Recording.records(path);
        assertEquals("PARM", records.get(0)[0]);
        String params = new String(((ByteBuffer) records.get(0)[1]).array(), "UTF-8");
        assertTrue(params, params.contains("url=" + path + "\n"));
        assertTrue(params, params.contains("mute=0\n"));
        assertTrue(params, params.contains("frame_interval_us=333333\n"));
        assertTrue(params, params.contains("audio=0,44100,1,100,16,65536,16\n"));
        // Each audio record must start with SAMPLE, so with audio on the microphone data is
        // written unchanged.
        for (Object[] record : records) {
            if ("AUDI".equals(record[0])) {
                assertEquals(Recording.SAMPLE, ((ByteBuffer) record[1]).getShort(0));
            }
        }
    }

    @Test
    public void aCaptureStartedAgainRightAfterItsStopRecordsTheMicrophoneAgain() throws Exception {
        Recording.microphone(true);
        String path = startAndGrant(true);
        MediaProjectionCapture capture = (MediaProjectionCapture) recording.capture();
        Object recorder = Recording.get(capture, "recorder");
        // Spins until the recorder reports it has stopped, without idling the main looper, so the
        // audio stop queued there has not yet run.
        capture.stopCapture(true);
        while ((Boolean) Recording.call(recorder, "isRecording", new Class<?>[0])) {
            Thread.sleep(5);
        }
        // Started again before the main thread has run the audio stop that the stop queued.
        CaptureInfo info = Recording.config(path, true).getCaptureInfo();
        String again = new File(recording.app.getCacheDir(), "again.mp4").getPath();
        info.setSavePath(again);
        // Restarts on the same capture with its own callback, writing to again.mp4; audio records
        // there show the queued stop did not silence the new run.
        capture.startCapture(info, (ScreenCaptureBase.CaptureCallback) Recording.get(capture, "callback"));
        Recording.await("audio", () -> Recording.count(again, "AUDI") >= 1);
    }

    @Test
    public void withRecordAudioOffTheSamplesArriveMuted() throws Exception {
        Recording.microphone(true);
        // The microphone works, but audio is off in the settings.
        String path = startAndGrant(false);
        Recording.await("audio", () -> Recording.count(path, "AUDI") >= 1);
        for (Object[] record : Recording.records(path)) {
            if ("AUDI".equals(record[0])) {
                ByteBuffer samples = (ByteBuffer) record[1];
                // Steps two bytes per 16-bit sample over the whole payload; every sample must be
                // zero.
                for (int i = 0; i < samples.capacity(); i += 2) {
                    assertEquals(0, samples.getShort(i));
                }
            }
        }
    }

    @Test
    public void aRefusedGrantOnlyFinishesTheVerifyActivity() {
        recording = new Recording();
        recording.start(Recording.config(new File(recording.app.getCacheDir(), "a.mp4").getPath(), true));
        android.content.Intent verify = shadowOf(recording.app).getNextStartedActivity();
        VerifyActivity activity = Robolectric.buildActivity(VerifyActivity.class, verify).create().get();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                android.app.Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        // No service intent was started, so the refusal never reaches the service.
        assertNull(shadowOf(recording.app).getNextStartedService());
    }

    @Test
    public void aMicrophoneThatGivesNothingIsMinusEleven() {
        Recording.microphone(false);
        recording = new Recording();
        String path = new File(recording.app.getCacheDir(), "screen.mp4").getPath();
        recording.start(Recording.config(path, true));
        recording.grant();
        Recording.await("failure", () -> !recording.messages.isEmpty());
        assertEquals(List.of("-11 Audio recorder start failed!"), recording.messages);
        Object capture = recording.capture();
        // The audio thread is found among the microphone readers by its enclosing instance
        // (this$0), which must be this capture.
        Thread audio = Recording.microphoneReaders.stream()
                .filter(t -> Recording.get(t, "this$0") == capture).findFirst().get();
        assertNull(Recording.get(audio, "audioRecord")); // released
    }

    @Test
    public void aNativeErrorFromTheStreamReachesTheAppAsAFailure() {
        Recording.microphone(true);
        recording = new Recording();
        // The device is full: the native stream fails to write (error 8, app result -15).
        recording.start(Recording.config("/dev/full", true));
        recording.grant();
        Recording.await("failure", () -> !recording.messages.isEmpty());
        assertEquals(List.of("-1 未知错误，不能开始录制"), recording.messages);
        assertFalse(recording.messages.contains("begin"));
    }
}
