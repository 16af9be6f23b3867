package io.torsalio.sdk.playtime.internal.utils;

import android.util.Log;

import org.json.JSONObject;

public class ErrorHandler {
    private ErrorHandler() {
    }

    /**
     * Logs the msg of a server answer whose status is false.
     */
    public static void handleError(JSONObject result) {
        Log.e("TorsaLio", "Server error: " + result.optString("msg"));
    }
}
