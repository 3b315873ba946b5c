/*
 * Builds one SDK recording inside Robolectric and lets a test act as the system around it. The
 * constructor initialises the SDK, creates the service from the intent that initialisation
 * started, and swaps in a CaptureManager the test keeps, so capture() reads the same capture the
 * service uses. start calls the service's private capture start directly. grant answers
 * VerifyActivity's permission request and redelivers the resulting service intent, and
 * frameArrives or framesUntil feed frames for the encoder to write. records and count parse the
 * tagged records in the output file, and get, set and call reach private members by reflection.
 */
package com.rd.recsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;

import com.rd.sc.base.activity.VerifyActivity;
import com.rd.sc.base.capture.CaptureManager;
import com.rd.sc.base.settings.CaptureInfo;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Test helper: a recording as an app starts it, reached behind the licence check the way doStart
 * reaches it once the licence grants capture; the test plays the system's part (the grant, the
 * frames that arrive) and reads back what the native stand-in wrote.
 */
public class Recording {
    /**
     * The value of every sample the working microphone returns; tests compare audio records
     * against it.
     */
    static final short SAMPLE = 1234;
    final Application app = RuntimeEnvironment.getApplication();
    final AppListener listener = new AppListener();
    /**
     * The same list object as the listener's, so it grows as callbacks arrive.
     */
    final List<String> messages = listener.messages;
    final ServiceController<RecSdkService> service;
    final CaptureManager captureManager;

    Recording() {
        RecSdkManager.initilize(app, "appId", "secret", false);
        // initilize is expected to have started the service; the controller is built from that
        // intent, which is delivered once with startId 1.
        service = Robolectric.buildService(RecSdkService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        // Replaces the service's own capMgr, so the test holds the instance whose capture it
        // inspects through capture().
        captureManager = new CaptureManager(service.get(), true, true);
        set(service.get(), "capMgr", captureManager);
    }

    /** startRec as the app calls it, then the service's capture start past the licence check. */
    void start(RecSdkConfig config) {
        RecSdkManager.startRec(app, config, listener);
        // startRec's intent is taken off the queue but not delivered; instead, startVideoCapture
        // is called by reflection with the config's capture settings and save path.
        shadowOf(app).getNextStartedService();
        call(service.get(), "startVideoCapture", new Class<?>[] {CaptureInfo.class, String.class},
                config.getCaptureInfo(), config.getSavePath());
    }

    /** start, grant, and wait for the app's onRecordBegin. */
    void startAndAwaitBegin(RecSdkConfig config) {
        start(config);
        grant();
        await("begin", () -> messages.contains("begin"));
    }

    static RecSdkConfig config(String path, boolean audio) {
        RecSdkConfig config = new RecSdkConfig();
        config.setSavePath(path);
        config.getCaptureInfo().setRecordAudio(audio);
        return config;
    }

    /** The threads that read the microphone. */
    static final Set<Thread> microphoneReaders = ConcurrentHashMap.newKeySet();

    /** The microphone gives SAMPLE about in real time; one that does not work reads nothing. */
    static void microphone(boolean works) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Recorded so a test can find the audio thread afterwards, even after that thread
                // has released its AudioRecord.
                microphoneReaders.add(Thread.currentThread());
                try {
                    // The 2 ms sleep per read paces the reader instead of letting it spin; an
                    // interrupt returns 0 samples.
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    return 0;
                }
                // The buffer is filled even when the microphone does not work, but only a working
                // one reports the samples as read.
                Arrays.fill(data, offset, offset + size, SAMPLE);
                return works ? size : 0;
            }
        });
    }

    /** Frames arrive while preview notifications (every 100 ms) take them to the encoder. */
    void framesUntil(String what, BooleanSupplier condition) {
        await(what, () -> {
            // Each poll delivers one frame and advances the main looper's clock by 100 ms, so one
            // preview notification can take that frame to the encoder before the condition is
            // checked.
            frameArrives();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    public static int count(String path, String tag) {
        try {
            // A missing or unreadable file counts as 0, so await can poll before the file exists.
            return (int) records(path).stream().filter(r -> tag.equals(r[0])).count();
        } catch (IOException e) {
            return 0;
        }
    }

    /** The user grants screen capture in VerifyActivity; its answer restarts the service. */
    void grant() {
        Intent verify = shadowOf(app).getNextStartedActivity();
        // VerifyActivity must be started with FLAG_ACTIVITY_NEW_TASK, which Android requires when
        // an activity is started from a context that is not an activity.
        assertEquals(VerifyActivity.class.getName(), verify.getComponent().getClassName());
        assertTrue((verify.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        ActivityController<VerifyActivity> activity = Robolectric.buildActivity(VerifyActivity.class,
                verify).create();
        // The activity's own request for screen capture gets RESULT_OK with the projection token,
        // as the system would answer it.
        Intent request = shadowOf(activity.get()).getNextStartedActivityForResult().intent;
        shadowOf(activity.get()).receiveResult(request, Activity.RESULT_OK, grantData());
        // The permission screen that request started is discarded so later checks do not see it.
        shadowOf(app).clearNextStartedActivities(); // the system's permission screen
        // The grant restarts the service; that intent is delivered with startId 2.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    }

    /** What the system puts in the grant's result: the projection token. */
    static Intent grantData() {
        Binder token = new Binder();
        // Attaching the interface makes queryLocalInterface return this object, so the binder can
        // be used as an IMediaProjection without a remote process.
        token.attachInterface(new IMediaProjection.Default(), IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        return new Intent().putExtras(extras);
    }

    /** A frame arrives in the capture's SurfaceTexture. */
    void frameArrives() {
        // The SurfaceTexture that receives frames is held by the capture's recorderCallback.
        Object callback = get(capture(), "recorderCallback");
        SurfaceTexture texture = (SurfaceTexture) get(callback, "surfaceTexture");
        // postEventFromNative is the private static method through which the platform reports a
        // new frame to a SurfaceTexture; the null target works because this overload is given the
        // class explicitly.
        call(null, SurfaceTexture.class, "postEventFromNative", new Class<?>[] {WeakReference.class},
                new WeakReference<>(texture));
    }

    Object capture() {
        return get(captureManager, "capture");
    }

    void command(int messageType) {
        Intent intent = shadowOf(app).getNextStartedService();
        // A missing extra reads as 0, so an intent of the wrong kind fails here; the message type
        // is then reused as the startId.
        assertEquals(messageType, intent.getIntExtra("com.rd.car.messageType", 0));
        service.withIntent(intent).startCommand(0, messageType);
    }

    public static void await(String what, BooleanSupplier condition) {
        // Polls for up to 10 s; each miss runs the main looper's due tasks, since background
        // threads post callbacks there, then sleeps 5 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The records the native stand-in wrote: {tag, payload} pairs. */
    static List<Object[]> records(String path) throws IOException {
        List<Object[]> records = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            // Each record needs at least 8 bytes for its ASCII tag and little-endian length; for
            // example, the bytes 41 55 44 49 04 00 00 00 followed by four payload bytes make one
            // AUDI record of length 4.
            while (in.available() >= 8) {
                byte[] tag = new byte[4];
                in.readFully(tag);
                int length = Integer.reverseBytes(in.readInt());
                if (in.available() < length) {
                    break; // the record is still being written
                }
                byte[] payload = new byte[length];
                in.readFully(payload);
                records.add(new Object[] {new String(tag, "US-ASCII"),
                        ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN)});
            }
        }
        return records;
    }

    public static Object get(Object target, String name) {
        try {
            Field field = findField(target.getClass(), name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            // Any reflection failure becomes an AssertionError, so callers need not declare
            // checked exceptions.
            throw new AssertionError(e);
        }
    }

    public static void set(Object target, String name, Object value) {
        try {
            Field field = findField(target.getClass(), name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * getDeclaredField sees only one class, so the search walks up the superclasses and fails with
     * the field's name once there is no superclass left.
     */
    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object call(Object target, String name, Class<?>[] types, Object... args) {
        // Looks up the method on the target's runtime class only; a null target needs the overload
        // below with an explicit class.
        return call(target, target.getClass(), name, types, args);
    }

    static Object call(Object target, Class<?> type, String name, Class<?>[] types, Object... args) {
        try {
            // getDeclaredMethod does not search superclasses, so type must be the declaring class;
            // a static method takes a null target.
            Method method = type.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
