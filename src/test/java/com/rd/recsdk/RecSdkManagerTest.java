/*
 * Tests the service lifecycle as driven by RecSdkManager. initilize starts RecSdkService with init
 * extras, and the test builds the service from that intent. startRec's intent then goes to the
 * same service as a second command, and its refusal must reach the AppListener. exit stops the
 * service and unregisters the app's com.rd.recsdk.ACTION_MSG receiver, so a later message
 * broadcast is ignored.
 */
package com.rd.recsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.rd.sc.base.utils.NativeUtil;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class RecSdkManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppListener listener = new AppListener();
    private final List<String> received = listener.messages;

    @After
    public void tearDown() {
        // Runs even when a test fails, so no receiver stays registered on the shared application.
        RecSdkManager.exit(app);
    }

    @Test
    public void initilizeStartsTheServiceAndItsMessagesReachTheAppUntilExit() {
        RecSdkManager.initilize(app, "appId", "secret", true);
        assertFalse("the native libraries answer", NativeUtil.isRecording());

        Intent init = shadowOf(app).getNextStartedService();
        assertEquals(RecSdkService.class.getName(), init.getComponent().getClassName());
        // Message type 1 marks the init command.
        assertEquals(1, init.getIntExtra("com.rd.car.messageType", 0));
        assertEquals("Android_RdRecSDK-1.0.0(beta)", init.getStringExtra("intent_extra_sdk_version"));
        assertEquals(app.getPackageName(), init.getStringExtra("intent_extra_sdk_package_name"));
        ServiceController<RecSdkService> service = Robolectric.buildService(RecSdkService.class, init)
                .create().startCommand(0, 1);

        // The licence stand-in refuses: the service's answer reaches the app's listener.
        RecSdkConfig config = new RecSdkConfig();
        config.setSavePath(new File(app.getCacheDir(), "rec.mp4").getPath());
        RecSdkManager.startRec(app, config, listener);
        // The second start goes to the same controller, so one service instance handles init and
        // startRec.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("-9 录屏功能不可用,请开通"), received);

        RecSdkManager.exit(app);
        assertEquals(RecSdkService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // A message broadcast after exit must not reach the listener; the count stays at the
        // single refusal.
        app.sendBroadcast(new Intent("com.rd.recsdk.ACTION_MSG")
                .putExtra("com.rd.car.messageType", 9));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(r -> r.getIntentFilter().hasAction("com.rd.recsdk.ACTION_MSG")));
    }
}
