package io.torsalio.sdk.playtime.internal.Background;

import android.app.usage.UsageStats;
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
 * Reports how long each app was in the foreground during the last tracking interval, so that the
 * server can credit playtime offers.
 */
public class Tracking extends Worker {
    public Tracking(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        SharedPreferences preferences = new PreferenceManager(context).preferences;
        String appId = preferences.getString("TORSALIO_APP_ID", null);
        String token = preferences.getString("TORSALIO_TOKEN", null);
        if (appId == null || token == null) {
            return Result.failure();
        }
        Config config = new Config(context, appId, preferences.getString("TORSALIO_SECRET", null),
                preferences.getString("TORSALIO_EXTERNAL", null));

        long end = System.currentTimeMillis();
        long start = end - TimeUnit.MINUTES.toMillis(preferences.getInt("TORSALIO_TRACKING_TIME_INTERVAL", 15));
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        Map<String, Long> foreground = new HashMap<>();
        for (UsageStats stats : usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, start, end)) {
            foreground.merge(stats.getPackageName(), stats.getTotalTimeInForeground(), Long::sum);
        }

        try {
            JSONArray usage = new JSONArray();
            for (Map.Entry<String, Long> entry : foreground.entrySet()) {
                usage.put(new JSONObject().put("package_name", entry.getKey()).put("foreground_ms", entry.getValue()));
            }
            JSONObject result = HttpClient.requestSync(appId + "/playtime-usage", HttpClient.POST,
                    HttpClient.buildHeaders(config, token), new JSONObject().put("usage", usage));
            return result.optBoolean("status") ? Result.success() : Result.failure();
        } catch (Exception e) {
            Log.e("Tracking", "Usage not reported: " + e.getMessage());
            return Result.failure();
        }
    }
}
