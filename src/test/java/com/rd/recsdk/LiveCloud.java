/*
 * Starts a Python server script, its path read from the live.cloud.server system property, giving
 * it a temp file with two sessions. The constructor reads the server's first stdout line for its
 * base URL and points the SDK at it through LiveUtils.BASE_URL_PROPERTY. status queries that
 * server directly; close clears the property and ends the process, so instances belong in
 * try-with-resources.
 */
package com.rd.recsdk;

import com.rd.auth.LiveUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * Test helper: the live-cloud stand-in (stubs/livecloud/server.py) on a free loopback port, with
 * the SDK pointed at it.
 */
public class LiveCloud implements AutoCloseable {
    /**
     * anchor1 has status 2 and full stream details, anchor2 status 3 with no m3u8 or thumbnail;
     * the tests expect only anchor1 to count as live.
     */
    static final String SESSIONS = "["
            + "{\"uid\":\"anchor1\",\"liveid\":\"L1\",\"stream\":\"room1\",\"title\":\"Room 1\","
            + "\"url_rtmp\":\"rtmp://127.0.0.1:1935/live/room1\",\"url_m3u8\":\"http://h/room1.m3u8\","
            + "\"thumbimg\":\"http://h/room1.jpg\",\"status\":2},"
            + "{\"uid\":\"anchor2\",\"liveid\":\"L2\",\"stream\":\"room2\",\"title\":\"Room 2\","
            + "\"url_rtmp\":\"rtmp://127.0.0.1:1935/live/room2\",\"status\":3}]";

    private final Process process;
    public final String url;

    public LiveCloud() throws IOException {
        File sessions = File.createTempFile("sessions", ".json");
        sessions.deleteOnExit();
        Files.write(sessions.toPath(), SESSIONS.getBytes(StandardCharsets.UTF_8));
        process = new ProcessBuilder("python3", System.getProperty("live.cloud.server"),
                sessions.getPath()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Blocks until the server prints its first line; if the process ends first, readLine
        // returns null and the next line throws.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream(),
                StandardCharsets.UTF_8)).readLine();
        // Drops any prefix before "http"; a line without "http" makes substring(-1) throw.
        url = line.substring(line.indexOf("http"));
        System.setProperty(LiveUtils.BASE_URL_PROPERTY, url);
    }

    /** A stream's status as the cloud keeps it. */
    public int status(String stream) throws Exception {
        try (InputStream in = new URL(url + "/live/info?stream=" + stream).openStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The reply is expected as {"data": {"status": n}}.
            return new JSONObject(body).getJSONObject("data").getInt("status");
        }
    }

    @Override
    public void close() {
        System.clearProperty(LiveUtils.BASE_URL_PROPERTY);
        process.destroy();
    }
}
