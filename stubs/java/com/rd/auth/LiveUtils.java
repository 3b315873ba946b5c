/*
 * Stand-in for the maker's live-cloud client (com.rd.auth.LiveUtils): a small HTTP client. Its base
 * address is the system property "rd.live.baseUrl" (for example http://127.0.0.1:8765); with no
 * address set, every request fails. stubs/livecloud/server.py answers it. Requests run on one
 * background thread; answers reach the AsyncHttpResponseHandler on its own looper.
 */
package com.rd.auth;

import android.content.Context;
import android.os.Build;

import com.rd.http.AsyncHttpResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LiveUtils {
    public static final String BASE_URL_PROPERTY = "rd.live.baseUrl";
    private static final int STATUS_LIVE = 2;
    private static final int STATUS_WAITING = 3;
    private static final int STATUS_ENDED = 4;
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static String appId = "";

    public static void initApp(Context context, String id, String secret) {
        appId = id;
    }

    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }

    /** Live info of a UID: {"code":200,"data":{"url_rtmp","url_m3u8","thumbimg","title","liveid"}}. */
    public static void getUserinfo(AsyncHttpResponseHandler handler, String uid) {
        request("GET", "/live/userinfo?uid=" + encode(uid), handler);
    }

    /** UIDs that are live: {"code":200,"data":["uid",...]}. */
    public static void getliveuser(AsyncHttpResponseHandler handler) {
        request("GET", "/live/users", handler);
    }

    /** Status of a named stream: {"code":200,"data":{"status":2,"url_rtmp":...}}. */
    public static void getinfo(AsyncHttpResponseHandler handler, String stream) {
        request("GET", "/live/info?stream=" + encode(stream), handler);
    }

    public static void setLivePausing(String liveId) {
        reportStatus(liveId, STATUS_WAITING);
    }

    public static void setReconnection(String liveId) {
        reportStatus(liveId, STATUS_LIVE);
    }

    public static void setLiveEnd(String liveId) {
        reportStatus(liveId, STATUS_ENDED);
    }

    private static void reportStatus(String liveId, int status) {
        if (liveId == null || liveId.isEmpty()) {
            return;
        }
        request("POST", "/live/status?liveid=" + encode(liveId) + "&status=" + status, null);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void request(final String method, final String path,
                                final AsyncHttpResponseHandler handler) {
        if (handler != null) {
            handler.sendStartMessage();
        }
        executor.execute(() -> {
            try {
                String body = fetch(method, path);
                if (handler != null) {
                    handler.sendSuccessMessage(body);
                }
            } catch (IOException e) {
                if (handler != null) {
                    handler.sendFailureMessage(e);
                }
            }
        });
    }

    private static String fetch(String method, String path) throws IOException {
        String base = System.getProperty(BASE_URL_PROPERTY);
        if (base == null || base.isEmpty()) {
            throw new IOException("no live cloud address: set " + BASE_URL_PROPERTY);
        }
        String sep = path.contains("?") ? "&" : "?";
        HttpURLConnection conn = (HttpURLConnection) new URL(base + path + sep + "appid="
                + encode(appId)).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream()
                : conn.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while (in != null && (n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
