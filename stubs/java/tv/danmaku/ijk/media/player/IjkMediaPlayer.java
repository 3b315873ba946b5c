/*
 * Stand-in for the media engine (tv.danmaku.ijk.media.player.IjkMediaPlayer), which no registry
 * serves. It decodes nothing: it opens the source, reads a file's video size and duration from its
 * MP4 header, connects to a network source's host and port (within the format option rw_timeout,
 * in microseconds; without it, no limit), and runs the playback clock, calling the listeners on
 * the main looper in a real player's order (prepared, size, rendering start on the first start,
 * seek complete, completion at the end). A source it cannot open is reported as
 * an error: MEDIA_ERROR_UNKNOWN for a file, -10000 for a network source it cannot reach.
 */
package tv.danmaku.ijk.media.player;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;
    public static final int SDL_FCC_RV32 = 0x32335652;
    public static final int MEDIA_ERROR_NETWORK = -10000;

    private static int logLevel;

    /**
     * Callbacks always go to the main looper here; ijkplayer posts them to the looper of the
     * thread that created the player, and uses the main looper only when that thread has none.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Long> options = new HashMap<>();
    private String dataSource;
    private Socket socket;
    private int generation;
    private boolean prepared, playing, renderingStarted;
    private long duration, position, clockStart;
    private int videoWidth, videoHeight;

    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnBufferingUpdateListener bufferingUpdateListener;
    private OnSeekCompleteListener seekCompleteListener;
    private OnVideoSizeChangedListener videoSizeChangedListener;
    private OnErrorListener errorListener;
    private OnInfoListener infoListener;

    private final Runnable completion = new Runnable() {
        @Override
        public void run() {
            position = duration;
            playing = false;
            if (completionListener != null) {
                completionListener.onCompletion(IjkMediaPlayer.this);
            }
        }
    };

    /**
     * The level is only stored and nothing reads it, unlike ijkplayer, where this native call sets
     * the native library's log level.
     */
    public static void native_setLogLevel(int level) {
        logLevel = level;
    }

    public void setOption(int category, String name, long value) {
        options.put(category + ":" + name, value);
    }

    private long option(int category, String name, long fallback) {
        Long value = options.get(category + ":" + name);
        return value == null ? fallback : value;
    }

    @Override
    public void setDataSource(String path) throws IOException {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("empty data source");
        }
        dataSource = path;
    }

    /**
     * The surface is ignored and no frame is drawn, unlike ijkplayer, which renders decoded video
     * into it.
     */
    @Override
    public void setSurface(Surface surface) {
    }

    /**
     * Ignored here; ijkplayer records the flag and keeps the screen on through the display's
     * SurfaceHolder while playing.
     */
    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
    }

    @Override
    public void prepareAsync() {
        final int gen = generation;
        final String source = dataSource;
        new Thread("IjkMediaPlayer-prepare") {
            @Override
            public void run() {
                try {
                    open(source);
                    post(gen, IjkMediaPlayer.this::onOpened);
                } catch (IOException e) {
                    final int what = isNetwork(source) ? MEDIA_ERROR_NETWORK : MEDIA_ERROR_UNKNOWN;
                    post(gen, () -> {
                        if (errorListener != null) {
                            // The listener's return value is ignored, whereas ijkplayer calls the
                            // completion listener when onError returns false.
                            errorListener.onError(IjkMediaPlayer.this, what, 0);
                        }
                    });
                }
            }
        }.start();
    }

    private void post(final int gen, final Runnable r) {
        handler.post(() -> {
            if (gen == generation) {
                r.run();
            }
        });
    }

    private static boolean isNetwork(String source) {
        String scheme = Uri.parse(source).getScheme();
        return scheme != null && !"file".equals(scheme);
    }

    private void open(String source) throws IOException {
        Uri uri = Uri.parse(source);
        if (!isNetwork(source)) {
            readMp4Header(new File(uri.getPath()));
            return;
        }
        int port = uri.getPort();
        if (port < 0) {
            String scheme = uri.getScheme();
            port = "rtmp".equals(scheme) ? 1935 : "rtsp".equals(scheme) ? 554
                    : "https".equals(scheme) ? 443 : 80;
        }
        Socket s = new Socket();
        s.connect(new InetSocketAddress(uri.getHost(), port),
                (int) (option(OPT_CATEGORY_FORMAT, "rw_timeout", 0) / 1000));
        socket = s;
    }

    /** Reads the duration (mvhd) and the first video track's size (tkhd) of an MP4 file. */
    private void readMp4Header(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            readBoxes(in, file.length());
        } catch (EOFException e) {
            // a file shorter than its boxes say: keep what was read
        }
    }

    private void readBoxes(DataInputStream in, long length) throws IOException {
        long read = 0;
        while (read + 8 <= length) {
            long size = in.readInt() & 0xffffffffL;
            String type = new String(new byte[] {in.readByte(), in.readByte(), in.readByte(),
                    in.readByte()}, "ISO-8859-1");
            long header = 8;
            if (size == 1) {
                size = in.readLong();
                header = 16;
            } else if (size == 0) {
                size = length - read;
            }
            long body = size - header;
            if ("moov".equals(type) || "trak".equals(type)) {
                readBoxes(in, body);
            } else if ("mvhd".equals(type)) {
                int version = in.readByte();
                in.skipBytes(3 + (version == 1 ? 16 : 8));
                long timescale = in.readInt() & 0xffffffffL;
                long units = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
                duration = timescale == 0 ? 0 : units * 1000 / timescale;
                in.skipBytes((int) (body - 4 - (version == 1 ? 28 : 16)));
            } else if ("tkhd".equals(type)) {
                int version = in.readByte();
                int skip = 3 + (version == 1 ? 32 : 20) + 52;
                in.skipBytes(skip);
                int width = in.readInt() >> 16;
                int height = in.readInt() >> 16;
                if (videoWidth == 0 && width > 0 && height > 0) {
                    videoWidth = width;
                    videoHeight = height;
                }
                in.skipBytes((int) (body - 1 - skip - 8));
            } else {
                in.skipBytes((int) body);
            }
            read += size;
        }
    }

    private void onOpened() {
        prepared = true;
        if (preparedListener != null) {
            preparedListener.onPrepared(this);
        }
        if (bufferingUpdateListener != null) {
            bufferingUpdateListener.onBufferingUpdate(this, isNetwork(dataSource) ? 0 : 100);
        }
        if (videoWidth > 0 && videoSizeChangedListener != null) {
            // The sample aspect ratio is always given as 1:1, while ijkplayer passes the stream's
            // own values.
            videoSizeChangedListener.onVideoSizeChanged(this, videoWidth, videoHeight, 1, 1);
        }
        // Without this option the stub never starts by itself, whereas ijkplayer's
        // start-on-prepared is on unless set to 0.
        if (option(OPT_CATEGORY_PLAYER, "start-on-prepared", 0) != 0 && !playing) {
            start();
        }
    }

    @Override
    public void start() {
        if (!prepared || playing) {
            return;
        }
        playing = true;
        clockStart = SystemClock.uptimeMillis();
        if (!renderingStarted) {
            renderingStarted = true;
            post(generation, () -> {
                if (infoListener != null) {
                    infoListener.onInfo(this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
                }
            });
        }
        scheduleCompletion();
    }

    private void scheduleCompletion() {
        handler.removeCallbacks(completion);
        if (playing && duration > 0) {
            handler.postDelayed(completion, Math.max(0, duration - position));
        }
    }

    @Override
    public void pause() {
        if (playing) {
            position = getCurrentPosition();
            playing = false;
            handler.removeCallbacks(completion);
        }
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public void seekTo(long msec) {
        if (!prepared) {
            return;
        }
        position = duration > 0 ? Math.min(Math.max(0, msec), duration) : Math.max(0, msec);
        clockStart = SystemClock.uptimeMillis();
        scheduleCompletion();
        post(generation, () -> {
            if (seekCompleteListener != null) {
                seekCompleteListener.onSeekComplete(this);
            }
        });
    }

    @Override
    public long getCurrentPosition() {
        long now = playing ? position + SystemClock.uptimeMillis() - clockStart : position;
        return duration > 0 ? Math.min(now, duration) : now;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public int getVideoWidth() {
        return videoWidth;
    }

    @Override
    public int getVideoHeight() {
        return videoHeight;
    }

    @Override
    public void stop() {
        playing = false;
        handler.removeCallbacks(completion);
    }

    @Override
    public void reset() {
        stop();
        generation++;
        prepared = false;
        renderingStarted = false;
        position = 0;
        duration = 0;
        videoWidth = 0;
        videoHeight = 0;
        closeSocket();
    }

    @Override
    public void release() {
        // The stub can be prepared again after release, just as after reset; ijkplayer frees its
        // native player here, so that instance cannot be used again.
        reset();
    }

    private void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
            socket = null;
        }
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        bufferingUpdateListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        seekCompleteListener = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        videoSizeChangedListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        infoListener = listener;
    }
}
