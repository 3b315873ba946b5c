/*
 * Exercises RdLivePlayer end to end on Robolectric through the Player test harness. The tests
 * cover licence refusal, playback listeners and controls, surface loss, error reporting, crop/fit
 * geometry, orientation-driven full screen and the live-cloud status path. Time-dependent checks
 * advance the main looper's clock with idleFor, so playback positions follow simulated
 * milliseconds. Recording.await is used wherever a result arrives through events rather than
 * synchronously.
 */
package com.rd.live.ijk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;

import com.rd.auth.LiveUtils;
import com.rd.recsdk.LiveCloud;
import com.rd.recsdk.Recording;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Runs every main-looper task due within the next ms milliseconds of simulated time.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void asAnAppRunsItTheLicenceRefusesTheSource() throws Exception {
        Player player = new Player(1080, 1920);
        player.view.setVideoPath(Player.mp4(1920, 1080, 5000));
        player.surfaceAvailable();
        // A null engine means no media player was created for the source.
        assertNull(player.engine());
    }

    @Test
    public void playsAFileThroughTheEngineWithItsListenersAndControls() throws Exception {
        Player player = new Player(1080, 1920);
        View loading = new View(RuntimeEnvironment.getApplication());
        player.view.setMediaBufferingIndicator(loading);
        player.view.setTimeOut(500);
        player.open(Player.mp4(1920, 1080, 5000));
        // The buffering indicator shows while the source is opening and is hidden once rendering
        // starts.
        assertEquals(View.VISIBLE, loading.getVisibility());
        Map<?, ?> options = (Map<?, ?>) Recording.get(player.engine(), "options");
        // 3000 * 1000 is 3 s in microseconds, the unit of FFmpeg's rw_timeout.
        assertEquals(3000L * 1000, options.get(IjkMediaPlayer.OPT_CATEGORY_FORMAT + ":rw_timeout"));
        assertEquals(1L, options.get(IjkMediaPlayer.OPT_CATEGORY_PLAYER + ":mediacodec"));

        // Info 3 is the media-info code for the first video frame being rendered.
        Recording.await("rendering", () -> player.events.contains("info 3"));
        assertEquals(List.of("prepared", "buffering 100", "info 3"), player.events);
        assertEquals(View.GONE, loading.getVisibility());
        assertTrue(player.view.isPlaying());
        assertTrue(player.view.canSeek());
        idleFor(1000);
        // 1000 ms of simulated time from the start puts the position at 1000.
        assertEquals(1000, player.view.getCurrentPosition());

        player.view.seekTo(3000);
        Recording.await("seek", () -> player.events.contains("seek"));
        player.view.pause();
        idleFor(500);
        assertFalse(player.view.isPlaying());
        // The seek moved the position to 3000, and 500 ms of pause leaves it there.
        assertEquals(3000, player.view.getCurrentPosition());
        player.view.start();
        idleFor(2000);
        // From 3000, 2000 ms reaches the 5000 ms length, so completion is the last event.
        assertEquals("completion", player.events.get(player.events.size() - 1));

        player.view.stopPlayback();
        assertNull(player.engine());
    }

    @Test
    public void aDestroyedSurfaceKeepsThePositionForTheNextOpen() throws Exception {
        Player player = new Player(1080, 1920);
        player.open(Player.mp4(1920, 1080, 5000));
        Recording.await("rendering", () -> player.events.contains("info 3"));
        idleFor(1500);
        // Losing the surface releases the engine but keeps the 1500 ms position; the next surface
        // reopens the source and seeks back to it.
        player.playerView.getSurfaceTextureListener().onSurfaceTextureDestroyed(null);
        assertNull(player.engine());
        assertEquals(1500, player.view.getCurrentPosition());
        player.surfaceAvailable();
        Recording.await("seek", () -> player.events.contains("seek"));
        assertEquals(1500, player.view.getCurrentPosition());
    }

    @Test
    public void aMissingFileOrUnreachableStreamReachesTheAppsErrorListener() {
        Player player = new Player(1080, 1920);
        player.open("/no/such/video.mp4");
        // Error 1 is the generic media error reported for the missing file.
        Recording.await("error", () -> player.events.contains("error 1"));

        Player stream = new Player(1080, 1920);
        stream.open("rtmp://127.0.0.1:1/live/none");
        // A live stream cannot seek, so seekTo leaves seekWhenPrepared at 0.
        assertFalse(stream.view.canSeek());
        stream.view.seekTo(1000);
        assertEquals(0L, Recording.get(stream.playerView, "seekWhenPrepared"));
        Recording.await("error", () -> stream.events.contains("error -10000"));
    }

    private static int[] bounds(TextureView v) {
        return new int[] {v.getLeft(), v.getTop(), v.getRight(), v.getBottom()};
    }

    @Test
    public void thePreparedSizeCropsOrFitsAndTheScreenLocationFollows() throws Exception {
        Player player = new Player(1080, 1920);
        List<String> locations = new ArrayList<>();
        player.view.setScreenLocation((x, y) -> locations.add(x + "," + y));
        player.open(Player.mp4(1920, 1080, 5000));
        Recording.await("prepared", () -> player.events.contains("prepared"));
        TextureView video = player.view.getTextureView();
        // A centred crop: the 1920x1080 video scaled to the view's 1920-pixel height is about 3413
        // wide, and (1080 - 3413) / 2 ≈ -1166 gives the left edge.
        assertArrayEquals(new int[] {-1166, 0, 2247, 1920}, bounds(video));
        player.view.enableFullScreen(false);
        // A fit: scaled to 1080 wide, the video is 607.5 high, and (1920 - 607.5) / 2 ≈ 656 gives
        // the top edge.
        assertArrayEquals(new int[] {0, 656, 1080, 1263}, bounds(video));
        // In both layouts the reported point lies 45 pixels left of and above the video's
        // bottom-right corner.
        assertEquals(List.of("2202,1875", "1035,1218"), locations);
    }

    /** Full screen after the screen turns to newOrientation while a video of that size plays. */
    private static boolean fullScreenAfterTurning(String from, int videoWidth, int videoHeight,
                                                  boolean fullScreen, int newOrientation)
            throws Exception {
        // Sets the starting orientation before the player is built.
        RuntimeEnvironment.setQualifiers(from);
        Player player = new Player(1080, 1920);
        player.open(Player.mp4(videoWidth, videoHeight, 5000));
        Recording.await("prepared", () -> player.events.contains("prepared"));
        player.view.enableFullScreen(fullScreen);
        Configuration turned = new Configuration();
        turned.orientation = newOrientation;
        player.view.dispatchConfigurationChanged(turned);
        return player.view.isFullScreen();
    }

    @Test
    public void anOrientationChangeTurnsFitOnOrCropForAPortraitVideo() throws Exception {
        // A portrait video fitted in landscape turns full screen when the device turns to
        // portrait; a full-screen landscape video loses full screen when turned either way.
        assertTrue(fullScreenAfterTurning("+land", 1080, 1920, false,
                Configuration.ORIENTATION_PORTRAIT));
        assertFalse(fullScreenAfterTurning("+land", 1920, 1080, true,
                Configuration.ORIENTATION_PORTRAIT));
        assertFalse(fullScreenAfterTurning("+port", 1920, 1080, true,
                Configuration.ORIENTATION_LANDSCAPE));
    }

    @Test
    public void aNamedStreamsEndOrErrorAsksTheCloudForItsStatus() throws Exception {
        try (LiveCloud cloud = new LiveCloud()) {
            // room2 waits (3): released, info 103, and asked again 6 s later, when it has ended (4).
            Player waiting = new Player(1080, 1920);
            waiting.view.setVideoPath("rtmp://127.0.0.1:1/live/room2", "room2");
            waiting.open("rtmp://127.0.0.1:1/live/room2");
            Recording.await("info 103", () -> waiting.events.contains("info 103"));
            assertNull(waiting.engine());
            LiveUtils.setLiveEnd("L2");
            // Waits until the cloud reports status 4 for room2 before the 6 s re-check is allowed
            // to run.
            Recording.await("ended", () -> status(cloud, "room2") == 4);
            idleFor(6000);
            Recording.await("completion", () -> waiting.events.contains("completion"));
            assertEquals(List.of("info 103", "completion"), waiting.events);

            // room1 is live (2): the player is released for the returned url_rtmp, which the
            // licence refuses here, so nothing plays.
            Player live = new Player(1080, 1920);
            live.view.setVideoPath("rtmp://127.0.0.1:1/live/room1", "room1");
            live.open("rtmp://127.0.0.1:1/live/room1");
            Recording.await("released", () -> live.engine() == null);
            // An empty event list shows the live room neither errored nor completed.
            assertEquals(List.of(), live.events);
        }
    }

    /**
     * Wraps the checked exception so the call can sit inside an await condition lambda.
     */
    private static int status(LiveCloud cloud, String stream) {
        try {
            return cloud.status(stream);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
