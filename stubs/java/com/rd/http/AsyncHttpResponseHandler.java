/*
 * Stand-in for the maker's HTTP callback base (com.rd.http.AsyncHttpResponseHandler): each
 * callback is delivered on the Looper given to the constructor, in the order onStart, then
 * onSuccess or onFailure, then onFinish.
 */
package com.rd.http;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AsyncHttpResponseHandler {
    private final Handler handler;

    public AsyncHttpResponseHandler(Looper looper) {
        handler = new Handler(looper);
    }

    public void onStart() {
    }

    public void onSuccess(String content) {
    }

    public void onFailure(Throwable error) {
        Log.e("AsyncHttpResponseHandler", "request failed", error);
    }

    public void onFinish() {
    }

    /** Called by the HTTP client when a request starts. */
    public void sendStartMessage() {
        handler.post(this::onStart);
    }

    /** Called by the HTTP client with the response body. */
    public void sendSuccessMessage(final String content) {
        handler.post(() -> {
            onSuccess(content);
            onFinish();
        });
    }

    /** Called by the HTTP client when the request could not be completed. */
    public void sendFailureMessage(final Throwable error) {
        handler.post(() -> {
            onFailure(error);
            onFinish();
        });
    }
}
