/*
 * Stand-in for the maker's licence check (com.rd.auth.RdAuth). The licence stays in force: every
 * feature check refuses (answers non-zero) and a request for a UID push address is answered with
 * a refusal on the push-address broadcast that RecSdkService listens for.
 */
package com.rd.auth;

import android.content.Context;
import android.content.Intent;

public class RdAuth {
    private static final int REFUSED = -1;
    private static Context appContext;

    public static void init(Context context, String appId, String appSecret) {
        appContext = context.getApplicationContext();
    }

    public static int enableScreenBase() {
        return REFUSED;
    }

    public static int enableScreenAdv() {
        return REFUSED;
    }

    public static int enableLiveBase() {
        return REFUSED;
    }

    public static int enableLiveYun() {
        return REFUSED;
    }

    /** Answers the request for a UID push address: always a refusal. */
    public static void getUidRtmp(String request) {
        if (appContext == null) {
            return;
        }
        Intent intent = new Intent("thisrdjnirtmp推流地址");
        intent.setPackage(appContext.getPackageName());
        intent.putExtra("pushrtmpdata", "{\"code\":403,\"message\":\"licence refused\"}");
        appContext.sendBroadcast(intent);
    }
}
