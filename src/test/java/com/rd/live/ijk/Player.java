/*
 * Builds a laid-out RdLivePlayer for tests and drives its texture view as the system would. Every
 * callback of the app-level listeners is logged as a short string in events, in arrival order.
 * open writes the URI into the view's private videoUri field by reflection and then fires the
 * surface-available callback, and engine() reads the resulting private mediaPlayer. mp4 writes a
 * minimal MP4 file, built from nested boxes, whose movie duration and track size a player can
 * read.
 */
package com.rd.live.ijk;

import android.graphics.SurfaceTexture;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.rd.recsdk.Recording;

import org.robolectric.RuntimeEnvironment;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Test helper: an RdLivePlayer as an app lays it out, its source set past the licence check (which
 * refuses setVideoPath) and its surface made available as the system does; the app's listeners
 * keep what they hear.
 */
class Player {
    final RdLivePlayer view = new RdLivePlayer(RuntimeEnvironment.getApplication(), null);
    /**
     * The cast assumes getTextureView returns a LivePlayerView, which the reflective reads and
     * writes on its private fields rely on.
     */
    final LivePlayerView playerView = (LivePlayerView) view.getTextureView();
    /**
     * Entries embed the callback's first number, so an info callback with what 3 is logged as
     * "info 3".
     */
    final List<String> events = new ArrayList<>();

    Player(int width, int height) {
        view.setOnPreparedListener(mp -> events.add("prepared"));
        view.setOnInfoListener((mp, what, extra) -> events.add("info " + what));
        view.setOnBufferingUpdateListener((mp, percent) -> events.add("buffering " + percent));
        view.setOnSeekCompleteListener(mp -> events.add("seek"));
        view.setOnCompletionListener(mp -> events.add("completion"));
        view.setOnErrorListener((mp, what, extra) -> events.add("error " + what));
        // Gives the view the width and height that surfaceAvailable passes on as the surface size;
        // without it both would be 0.
        view.layout(0, 0, width, height);
    }

    /** The source set past the licence check, then the surface comes. */
    void open(String path) {
        // The source must be in place before the surface arrives, because the surface callback is
        // what the view reacts to next.
        Recording.set(playerView, "videoUri", Uri.parse(path));
        surfaceAvailable();
    }

    void surfaceAvailable() {
        // Calls the listener the view installed on its own texture view, passing a fresh
        // SurfaceTexture with texture name 1.
        playerView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(1),
                view.getWidth(), view.getHeight());
    }

    IMediaPlayer engine() {
        return (IMediaPlayer) Recording.get(playerView, "mediaPlayer");
    }

    /** An MP4 file's header: a movie of durationMs with a width x height video track. */
    static String mp4(int width, int height, int durationMs) throws IOException {
        ByteArrayOutputStream mvhd = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(mvhd);
        // Version and flags 0, then creation and modification times as one zero long.
        d.writeInt(0);
        d.writeLong(0);
        // Timescale 1000 ticks per second, so the duration that follows is in milliseconds: 5000
        // means five seconds.
        d.writeInt(1000);
        d.writeInt(durationMs);
        // Zero-fills the rest of a version-0 mvhd, so the body is 4 + 8 + 4 + 4 + 80 = 100 bytes.
        d.write(new byte[80]);
        ByteArrayOutputStream tkhd = new ByteArrayOutputStream();
        d = new DataOutputStream(tkhd);
        // The 76 zero bytes run up to the width and height fields of a version-0 tkhd.
        d.write(new byte[76]);
        // Width and height are 16.16 fixed point, so 1920 becomes 1920 << 16; values of 32768 or
        // more would turn negative.
        d.writeInt(width << 16);
        d.writeInt(height << 16);
        byte[] trak = box("trak", box("tkhd", tkhd.toByteArray()));
        byte[] moov = box("moov", concat(box("mvhd", mvhd.toByteArray()), trak));
        File file = File.createTempFile("video", ".mp4");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // ftyp body: major brand "isom" and a zero minor version.
            out.write(box("ftyp", "isom\0\0\0\0".getBytes("US-ASCII")));
            out.write(moov);
        }
        return file.getPath();
    }

    private static byte[] box(String type, byte[] body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        // The size counts the 8 header bytes too, so a 100-byte mvhd body gives a 108-byte box;
        // writeBytes keeps only each char's low byte, so type must be four ASCII characters.
        d.writeInt(body.length + 8);
        d.writeBytes(type);
        d.write(body);
        return out.toByteArray();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] all = new byte[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
