package com.rd.sc.base.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;

/**
 * Asks the system for the screen-capture grant. On RESULT_OK the result's extras go to the service
 * named in extra "CaptureService" as Bundle extra "auth_bundle"; on a refusal it only finishes.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class VerifyActivity extends Activity {
    private static final int REQUEST_CAPTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(
                Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String service = getIntent().getStringExtra("CaptureService");
        if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK && data != null
                && service != null) {
            Intent intent = new Intent();
            intent.setClassName(this, service);
            intent.putExtra("auth_bundle", data.getExtras());
            startService(intent);
        }
        finish();
    }
}
