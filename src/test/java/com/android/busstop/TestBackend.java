package com.android.busstop;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the backend replacement once for all tests, on the port that server_name names, and
 * runs the app's requests (AsyncTasks) in order so that settle() sees their answers.
 */
public final class TestBackend {
    private static BackendServer server;
    private static final java.util.List<Runnable> held = new java.util.ArrayList<>();
    private static final java.util.concurrent.Executor DIRECT = new java.util.concurrent.Executor() {
        @Override
        public void execute(Runnable runnable) {
            runnable.run();
        }
    };

    public static synchronized BackendServer backend() throws IOException {
        if (server == null) {
            server = new BackendServer(BackendServer.SEED);
            server.start(BackendServer.PORT);
        }
        held.clear();
        ShadowPausedAsyncTask.overrideExecutor(DIRECT);
        return server;
    }

    /** Takes the backend down, as a lost network would; the next test starts it again. */
    public static synchronized void down() {
        server.stop();
        server = null;
    }

    /** Holds the app's requests from here on, as a slow network would, until release(). */
    public static void hold() {
        ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
            @Override
            public void execute(Runnable runnable) {
                held.add(runnable);
            }
        });
    }

    /** Sends the held requests, and from here on every request at once, and hands on the answers. */
    public static void release() {
        ShadowPausedAsyncTask.overrideExecutor(DIRECT);
        while (!held.isEmpty()) {
            held.remove(0).run();
            settle();
        }
    }

    /** Runs everything that is due on the main thread, the answers of requests included. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls the backend directly (for a test's set-up): path, then names and values. */
    public static JSONObject call(String path, String... params) throws Exception {
        StringBuilder url = new StringBuilder("http://localhost:" + BackendServer.PORT + "/" + path + "?");
        for (int i = 0; i < params.length; i += 2) {
            url.append(URLEncoder.encode(params[i], "UTF-8")).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8")).append('&');
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        connection.setRequestMethod("POST");
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return new JSONObject(out.toString("UTF-8")).getJSONObject("response");
        }
    }

    /** Signs up a new passenger with a unique email, selects the given stops and stores the session. */
    public static String passenger(String firstName, String... busStopIDs) throws Exception {
        backend();
        String email = firstName.toLowerCase() + System.nanoTime() + "@test";
        String userId = call("api/signup", "firstName", firstName, "lastName", "Test", "email", email,
                "password", "secret", "userType", "0").getString("userID");
        for (String busStopID : busStopIDs) {
            call("api/selectBusStop", "userID", userId, "busStopID", busStopID);
        }
        signedIn(0, userId, email);
        return userId;
    }

    /** Stores the preferences that sign-in leaves. */
    public static void signedIn(int userType, String userId, String email) {
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication().getSharedPreferences("myprefs", Context.MODE_PRIVATE).edit();
        editor.putInt("userType", userType).putString("userId", userId).putString("email", email).commit();
    }
}
