/*
 * Logs each RecSdkManager callback as a string, in arrival order, into one list tests compare
 * whole; a failure with code -9 becomes "-9 " followed by its message.
 */
package com.rd.recsdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: an app's listener that keeps what arrives, in order.
 */
class AppListener implements RecSdkManager.RecSdkMessageListener {
    final List<String> messages = new ArrayList<>();

    @Override
    public void onRequestRootFail() {
        messages.add("root");
    }

    @Override
    public void onRecordSuccess(String filepath) {
        messages.add("success " + filepath);
    }

    @Override
    public void onRecordFailed(int what, String msg) {
        messages.add(what + " " + msg);
    }

    @Override
    public void onRecordBegin() {
        messages.add("begin");
    }
}
