/*
 * Drives ExampleActivity through setup and teardown under Robolectric, standing in for the
 * system's service dispatch. After each phase, runServiceIntents drains every service start the
 * app queued into a single RecSdkService controller. It then idles the main looper so posted work,
 * such as the SDK's broadcasts, is delivered.
 */
package com.rd.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.rd.recsdk.RecSdkService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs ExampleActivity under Robolectric, which stands in for Android: it starts the activity,
 * hands the service the intents the app sends it, and delivers the SDK's answers.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    private ServiceController<RecSdkService> service;

    private void runServiceIntents() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Loops until the shadow application has no queued startService intents left.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The service is built and created only for the first intent; later intents, including
            // those after the activity is destroyed, reuse the same instance.
            if (service == null) {
                service = Robolectric.buildService(RecSdkService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
        }
        // Idling the main looper runs whatever the service posted, such as broadcasts back to the
        // activity's listener.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() {
        ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class)
                .setup();
        runServiceIntents();
        activity.pause().stop().destroy();
        // A second drain picks up the intents sent by endRec and exit in onDestroy.
        runServiceIntents();
        service.destroy();
    }
}
