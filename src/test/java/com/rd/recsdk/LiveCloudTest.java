/*
 * Tests RecSdkManager's and RecSdkService's live-cloud calls against the local server from
 * LiveCloud. They cover listing live uids, looking up one uid's stream details and handling the
 * push-address reply of a uid push. Calls the licence refuses are first checked for their refusal.
 * Then their reply handlers or service methods are reached by reflection and fed cloud replies
 * directly. Asynchronous results are waited for with Recording.await, and tearDown destroys any
 * service a test started.
 */
package com.rd.recsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.rd.auth.LiveUtils;
import com.rd.http.AsyncHttpResponseHandler;
import com.rd.sc.base.activity.VerifyActivity;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveCloudTest {
    private Recording recording;

    @After
    public void tearDown() {
        // Only the push test creates a Recording.
        if (recording != null) {
            recording.service.destroy();
            RecSdkManager.exit(recording.app);
        }
    }

    private static List<String> livingList() {
        AtomicReference<List<String>> result = new AtomicReference<>();
        // A sentinel compared by identity, so a null or empty reply both end the wait while "no
        // reply yet" does not.
        List<String> none = new ArrayList<>();
        result.set(none);
        RecSdkManager.getLivingList(list -> result.set(list));
        Recording.await("list", () -> result.get() != none);
        return result.get();
    }

    @Test
    public void getLivingListGivesTheLiveUidsEmptyOnABadReplyAndNullWhenUnreachable()
            throws Exception {
        try (LiveCloud cloud = new LiveCloud()) {
            assertEquals(List.of("anchor1"), livingList());
            // An unknown path gives a reply that is not a session list, which yields an empty
            // list.
            System.setProperty(LiveUtils.BASE_URL_PROPERTY, cloud.url + "/unknown");
            assertEquals(List.of(), livingList());
        }
        // Nothing listens on loopback port 1, so the request fails and the listener gets null.
        System.setProperty(LiveUtils.BASE_URL_PROPERTY, "http://127.0.0.1:1");
        assertNull(livingList());
        // The property is global to the JVM, so it is cleared for later tests.
        System.clearProperty(LiveUtils.BASE_URL_PROPERTY);
    }

    /** getLivingUid's reply handler, reached past the licence check that refuses the call. */
    private static AsyncHttpResponseHandler uidHandler(RecSdkManager.ILivingListener listener)
            throws Exception {
        // Anonymous classes are scanned; the first AsyncHttpResponseHandler whose constructor
        // takes an ILivingListener is used.
        for (Class<?> c : anonymousClasses()) {
            if (AsyncHttpResponseHandler.class.isAssignableFrom(c)) {
                // An anonymous class declares a single constructor.
                Constructor<?> constructor = c.getDeclaredConstructors()[0];
                Class<?>[] types = constructor.getParameterTypes();
                if (List.of(types).contains(RecSdkManager.ILivingListener.class)) {
                    constructor.setAccessible(true);
                    Object[] args = new Object[types.length];
                    for (int i = 0; i < types.length; i++) {
                        // Each parameter gets the main looper if typed Looper and the listener
                        // otherwise; any other parameter type would fail newInstance.
                        args[i] = types[i] == Looper.class ? Looper.getMainLooper() : listener;
                    }
                    return (AsyncHttpResponseHandler) constructor.newInstance(args);
                }
            }
        }
        throw new AssertionError("no reply handler in RecSdkManager");
    }

    private static Class<?>[] anonymousClasses() throws ClassNotFoundException {
        List<Class<?>> classes = new ArrayList<>();
        // Numbers $1 to $9, stopping at the first gap.
        for (int i = 1; i < 10; i++) {
            try {
                classes.add(Class.forName(RecSdkManager.class.getName() + "$" + i));
            } catch (ClassNotFoundException e) {
                break;
            }
        }
        return classes.toArray(new Class<?>[0]);
    }

    @Test
    public void getLivingUidIsRefusedByTheLicenceAndParsesTheCloudsReply() throws Exception {
        List<Map<String, String>> results = new ArrayList<>();
        RecSdkManager.getLivingUid("anchor1", results::add);
        // The refusal arrives as a single map with an "error" key.
        assertEquals(List.of(Map.of("error", "Uid直播功能已过期")), results);

        results.clear();
        try (LiveCloud cloud = new LiveCloud()) {
            // getUserinfo is the request behind getLivingUid; both replies are awaited before the
            // cloud closes.
            LiveUtils.getUserinfo(uidHandler(results::add), "anchor1");
            LiveUtils.getUserinfo(uidHandler(results::add), "anchor2");
            Recording.await("replies", () -> results.size() == 2);
        }
        // Called synchronously: a non-JSON body becomes an error carrying the raw body.
        uidHandler(results::add).onSuccess("not json");
        // close has cleared the base URL, so this request fails and the fourth result is the
        // failure message.
        LiveUtils.getUserinfo(uidHandler(results::add), "anchor1"); // no cloud address: it fails
        Recording.await("failure", () -> results.size() == 4);
        // anchor1's map carries rtmp, thumb, m3u8, title and liveId from its session; anchor2 is
        // answered as not live.
        assertEquals(List.of(
                Map.of("rtmp", "rtmp://127.0.0.1:1935/live/room1", "thumb", "http://h/room1.jpg",
                        "m3u8", "http://h/room1.m3u8", "title", "Room 1", "liveId", "L1"),
                Map.of("error", "uid is not live"),
                Map.of("error", "not json"), Map.of("error", "获取直播中的数据失败!")), results);
    }

    @Test
    public void uidPushIsRefusedByTheLicenceStartsOnTheCloudsPushAddressAndEndRecStopsWaiting() {
        recording = new Recording();
        RecSdkConfig config = Recording.config("anchor1", true);
        RecSdkManager.startRec(recording.app, config, recording.listener);
        // Delivers startRec's intent to the service, which the licence refuses with code -9.
        recording.command(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("-9 录屏功能不可用,请开通"), recording.messages);
        recording.messages.clear();

        // Past the checks: the push-address answer, as it comes back on the service's broadcast.
        RecSdkService service = recording.service.get();
        // The service's config field is set before each reply is handled.
        Recording.set(service, "config", config);
        String bad = "{\"code\":500,\"message\":\"no quota\"}";
        // A code-500 reply is reported as -8 with the raw reply appended; malformed JSON gets the
        // -8 null-parameter message.
        Recording.call(service, "getJniRtmp", new Class<?>[] {String.class}, bad);
        Recording.set(service, "config", config);
        Recording.call(service, "getJniRtmp", new Class<?>[] {String.class}, "{broken");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("-8 UID直播失败:" + bad, "-8 UID直播失败,参数为NULL"),
                recording.messages);

        Recording.set(service, "config", config);
        // The success path also needs the capture manager in place.
        Recording.set(service, "capMgr", recording.captureManager);
        Recording.call(service, "getJniRtmp", new Class<?>[] {String.class},
                "{\"code\":200,\"data\":{\"liveid\":\"L9\",\"rtmpurl\":\"rtmp://127.0.0.1:1/live/u\"}}");
        // On success the liveid is kept, rtmpurl becomes the capture save path, the recorder type
        // is set to 2 and VerifyActivity is started.
        assertEquals("L9", Recording.get(service, "liveId"));
        assertEquals("rtmp://127.0.0.1:1/live/u", config.getCaptureInfo().getSavePath());
        assertEquals(2, Recording.get(service, "nRecorderType"));
        Intent verify = shadowOf(recording.app).getNextStartedActivity();
        assertEquals(VerifyActivity.class.getName(), verify.getComponent().getClassName());

        // Waiting for the push address, as doStart registers past the licence; endRec comes first.
        Intent answer = new Intent((String) Recording.get(service, "PUSH_RTMP_ACTION"))
                .putExtra("pushrtmpdata", "{\"code\":200,\"data\":{\"liveid\":\"L9\","
                        + "\"rtmpurl\":\"rtmp://127.0.0.1:1/live/u\"}}");
        // The receiver is registered by hand, as doStart would.
        recording.app.registerReceiver((BroadcastReceiver) Recording.get(service,
                "onReceiverPushRtmpReceiver"), new IntentFilter(answer.getAction()));
        RecSdkManager.endRec(recording.app);
        recording.command(3);
        recording.app.sendBroadcast(answer);
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver is gone after endRec and command 3, so the late push-address answer is not
        // handled.
        assertFalse(shadowOf(recording.app).hasReceiverForIntent(answer));
    }
}
