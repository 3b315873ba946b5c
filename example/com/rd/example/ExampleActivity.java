/*
 * Starts a screen recording into the cache directory's screen.mp4 and shows an RdLivePlayer for
 * the cache's movie.mp4 as the whole content view. In onCreate the SDK is initialised before its
 * auth type is read and before startRec, and each recording callback only prints what it was
 * given. onDestroy ends the recording and then exits the SDK, both before the activity's own
 * teardown.
 */
package com.rd.example;

import android.app.Activity;
import android.os.Bundle;

import com.rd.live.ijk.RdLivePlayer;
import com.rd.recsdk.RecSdkConfig;
import com.rd.recsdk.RecSdkManager;

import java.io.File;

/**
 * The README's example: an app that records its screen to a file and shows a player.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecSdkManager.initilize(this, "exampleAppId", "exampleAppSecret", true);
        System.out.println("getAuthType: " + RecSdkManager.getAuthType());

        RecSdkConfig config = new RecSdkConfig();
        config.setSavePath(new File(getCacheDir(), "screen.mp4").getPath());
        RecSdkManager.startRec(this, config, new RecSdkManager.RecSdkMessageListener() {
            @Override
            public void onRequestRootFail() {
                System.out.println("onRequestRootFail");
            }

            @Override
            public void onRecordSuccess(String filepath) {
                System.out.println("onRecordSuccess: " + filepath);
            }

            @Override
            public void onRecordFailed(int what, String msg) {
                System.out.println("onRecordFailed: " + what + " " + msg);
            }

            @Override
            public void onRecordBegin() {
                System.out.println("onRecordBegin");
            }
        });

        // Built in code with a null attribute set, so the view gets no XML attributes.
        RdLivePlayer player = new RdLivePlayer(this, null);
        player.setVideoPath(new File(getCacheDir(), "movie.mp4").getPath());
        setContentView(player);
        System.out.println("playing: " + player.isPlaying());
    }

    @Override
    protected void onDestroy() {
        // endRec comes before exit, and both run before super.onDestroy().
        RecSdkManager.endRec(this);
        RecSdkManager.exit(this);
        super.onDestroy();
    }
}
