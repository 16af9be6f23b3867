package io.torsalio.sdk.playtime.internal.Background;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import io.torsalio.sdk.playtime.Config;
import io.torsalio.sdk.playtime.internal.HttpClient;
import io.torsalio.sdk.playtime.internal.utils.PreferenceManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reports how long each app was in the foreground since the previous successful report (at most
 * the last tracking interval), so that the server can credit playtime offers. Runs one at a time, so
 * that the periodic and the one-time work never report the same time twice.
 */
public class Tracking extends Worker {
    public Tracking(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        return report(getApplicationContext());
    }

    private static synchronized Result report(Context context) {
        SharedPreferences preferences = new PreferenceManager(context).preferences;
        String appId = preferences.getString("TORSALIO_APP_ID", null);
        String token = preferences.getString("TORSALIO_TOKEN", null);
        if (appId == null || token == null) {
            return Result.failure();
        }
        Config config = new Config(context, appId, preferences.getString("TORSALIO_SECRET", null),
                preferences.getString("TORSALIO_EXTERNAL", null));

        long end = System.currentTimeMillis();
        long start = Math.max(preferences.getLong("TORSALIO_LAST_TRACKED", 0),
                end - TimeUnit.MINUTES.toMillis(preferences.getInt("TORSALIO_TRACKING_TIME_INTERVAL", 15)));
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        // Events from a day before the window tell which apps were already in the foreground at its start
        UsageEvents events = usageStatsManager.queryEvents(start - TimeUnit.DAYS.toMillis(1), end);
        UsageEvents.Event event = new UsageEvents.Event();
        Map<String, Long> resumedAt = new HashMap<>();
        Map<String, Long> foreground = new HashMap<>();
        while (events.getNextEvent(event)) {
            if (event.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) {
                resumedAt.putIfAbsent(event.getPackageName(), event.getTimeStamp());
            } else if (event.getEventType() == UsageEvents.Event.ACTIVITY_PAUSED) {
                Long resumed = resumedAt.remove(event.getPackageName());
                addForeground(foreground, event.getPackageName(), resumed != null ? resumed : start, event.getTimeStamp(), start, end);
            }
        }
        for (Map.Entry<String, Long> stillResumed : resumedAt.entrySet()) {
            addForeground(foreground, stillResumed.getKey(), stillResumed.getValue(), end, start, end);
        }

        try {
            JSONArray usage = new JSONArray();
            for (Map.Entry<String, Long> entry : foreground.entrySet()) {
                usage.put(new JSONObject().put("package_name", entry.getKey()).put("foreground_ms", entry.getValue()));
            }
            JSONObject result = HttpClient.requestSync(appId + "/playtime-usage", HttpClient.POST,
                    HttpClient.buildHeaders(config, token), new JSONObject().put("usage", usage));
            if (!result.optBoolean("status")) {
                return Result.failure();
            }
            preferences.edit().putLong("TORSALIO_LAST_TRACKED", end).apply();
            return Result.success();
        } catch (Exception e) {
            Log.e("Tracking", "Usage not reported: " + e.getMessage());
            return Result.failure();
        }
    }

    /** Adds the part of the foreground span from..to that lies inside the window start..end. */
    private static void addForeground(Map<String, Long> foreground, String packageName, long from, long to, long start, long end) {
        long inWindow = Math.min(to, end) - Math.max(from, start);
        if (inWindow > 0) {
            foreground.merge(packageName, inWindow, Long::sum);
        }
    }
}
