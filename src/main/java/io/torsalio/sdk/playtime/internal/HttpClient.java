package io.torsalio.sdk.playtime.internal;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.torsalio.sdk.playtime.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the offerwall API. The base URL is the system property torsalio.api.url.
 */
public class HttpClient {
    public static final int GET = 1;
    public static final int POST = 2;

    private static final String TAG = "HttpClient";
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface Callback {
        void onSuccess(JSONObject result);

        void onError(Exception e);
    }

    private HttpClient() {
    }

    public static Map<String, String> buildHeaders(Config config, String token) {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-App-Id", config.app_id);
        headers.put("X-Secret-Key", config.secret_key);
        headers.put("X-External-Id", config.external_id);
        if (token != null) {
            headers.put("Authorization", "Bearer " + token);
        }
        return headers;
    }

    /**
     * Runs the request off the main thread and answers on the main thread.
     */
    public static void request(String path, int method, Map<String, String> headers, Callback callback) {
        executor.execute(() -> {
            try {
                JSONObject result = requestSync(path, method, headers, null);
                mainHandler.post(() -> callback.onSuccess(result));
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(e));
            }
        });
    }

    public static void sendEvent(JSONObject body, Map<String, String> headers) {
        executor.execute(() -> {
            try {
                requestSync("events", POST, headers, body);
            } catch (Exception e) {
                Log.e(TAG, "Event not sent: " + e.getMessage());
            }
        });
    }

    /**
     * Blocks until the server answers; a POST without a body sends an empty JSON object.
     * Throws for a non-2xx answer, a network failure or a body that is not JSON.
     */
    public static JSONObject requestSync(String path, int method, Map<String, String> headers, JSONObject body)
            throws IOException, JSONException {
        String baseUrl = System.getProperty("torsalio.api.url", "https://api.torsalio.example/");
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod(method == POST ? "POST" : "GET");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (method == POST) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write((body != null ? body : new JSONObject()).toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + path);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    text.write(buffer, 0, n);
                }
                return new JSONObject(text.toString("UTF-8"));
            }
        } finally {
            connection.disconnect();
        }
    }
}
