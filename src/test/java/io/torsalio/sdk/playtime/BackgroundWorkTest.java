/*
 * Robolectric tests of the SDK's background work against the test server that ServerTestBase runs.
 * They feed usage events to the shadow usage-stats service and run the Tracking worker directly.
 * They also drive the offer wall's JavaScript bridge and simulate an app install by installing a
 * package and sending the install broadcast. Results are read back through server calls, server
 * logs and the rewards the base class collects.
 */
package io.torsalio.sdk.playtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import io.torsalio.sdk.playtime.internal.Activity.WebViewActivity;
import io.torsalio.sdk.playtime.internal.Background.Tracking;
import io.torsalio.sdk.playtime.internal.HttpClient;
import io.torsalio.sdk.playtime.internal.utils.PreferenceManager;
import io.torsalio.sdk.playtime.listener.WebAppInterface;

import java.math.BigDecimal;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowUsageStatsManager;

@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkTest extends ServerTestBase {

    /**
     * Builds the worker with TestWorkerBuilder and calls doWork directly, so its result comes back
     * synchronously without WorkManager scheduling.
     */
    private ListenableWorker.Result runTracking() {
        return TestWorkerBuilder.from(context, Tracking.class, Executors.newSingleThreadExecutor()).build().doWork();
    }

    @Test
    public void trackingReportsEachForegroundMinuteOfTheWindowOnceWhichCreditsAPlaytimeOffer() throws Exception {
        long now = System.currentTimeMillis();
        ShadowUsageStatsManager usageStats = shadowOf((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE));
        // 9.5 of the offer's 10 minutes lie in the 15-minute window of the periodic run that init
        // starts: the last 3 of a span that began before it, 4 more, and 2.5 of an app still in the foreground
        usageStats.addEvent("com.example.racer", now - 20 * 60_000, UsageEvents.Event.ACTIVITY_RESUMED);
        usageStats.addEvent("com.example.racer", now - 12 * 60_000, UsageEvents.Event.ACTIVITY_PAUSED);
        usageStats.addEvent("com.example.racer", now - 10 * 60_000, UsageEvents.Event.ACTIVITY_RESUMED);
        usageStats.addEvent("com.example.racer", now - 6 * 60_000, UsageEvents.Event.ACTIVITY_PAUSED);
        usageStats.addEvent("com.example.racer", now - 150_000, UsageEvents.Event.ACTIVITY_RESUMED);

        initAndWait();
        call("demo-app/offers/103/generate-link", HttpClient.POST, null);
        assertEquals(ListenableWorker.Result.success(), runTracking());
        // The 9.5 reported minutes fall short of the offer's 10, so no reward is pending yet;
        // posting 30,000 ms more for the same package makes 10, and a reward of 500 becomes
        // pending.
        assertFalse(call("demo-app/pending-rewards", HttpClient.POST, null).getBoolean("status"));
        JSONObject lastHalfMinute = new JSONObject().put("package_name", "com.example.racer").put("foreground_ms", 30_000);
        call("demo-app/playtime-usage", HttpClient.POST, new JSONObject().put("usage", new JSONArray().put(lastHalfMinute)));
        JSONObject reward = call("demo-app/pending-rewards", HttpClient.POST, null);
        assertTrue(reward.getBoolean("status"));
        assertEquals("500", reward.getString("reward"));

        // With the server down the worker reports failure rather than retry; clearing the stored
        // preferences as well still gives failure.
        server.stop();
        assertEquals(ListenableWorker.Result.failure(), runTracking());
        new PreferenceManager(context).preferences.edit().clear().commit();
        assertEquals(ListenableWorker.Result.failure(), runTracking());
    }

    @Test
    public void updatePlaytimeUsageRunsTrackingAndTellsThePage() {
        initAndWait();
        WebViewActivity wall = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        WebAppInterface bridge = (WebAppInterface) shadowOf(wall.webView).getJavascriptInterface("AndroidBridge");

        // The argument is the page function's name; the bridge answers by evaluating that function
        // with the outcome, here onUsageUpdated(true), which the test polls for.
        bridge.updatePlaytimeUsage("onUsageUpdated");
        waitUntil(() -> "onUsageUpdated(true)".equals(shadowOf(wall.webView).getLastEvaluatedJavascript()));
    }

    @Test
    public void anInstalledOfferAppIsReportedAndItsRewardDelivered() throws Exception {
        initAndWait();
        WebViewActivity wall = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        WebAppInterface bridge = (WebAppInterface) shadowOf(wall.webView).getJavascriptInterface("AndroidBridge");
        bridge.redirectToOffer("Puzzle", "101", "https://torsalio.example/puzzle.png");
        // Polls because the redirect starts its screen asynchronously.
        waitUntil(() -> shadowOf(wall).getNextStartedActivity() != null);

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.puzzle";
        shadowOf(context.getPackageManager()).installPackage(installed);
        // Install first, then broadcast PACKAGE_ADDED with the package: URI, as the system does;
        // the test waits for the server to log APP_INSTALLED.
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.puzzle")));
        waitUntil(() -> serverLogged("APP_INSTALLED"));

        restartSdk();
        // Reset so that initAndWait waits for a fresh init of the restarted SDK; the pending
        // reward is then delivered once.
        initialized = false;
        initAndWait();
        waitUntil(() -> rewards.size() == 1);
        // BigDecimal equals compares scale too, so the value must be exactly 0.1235 with four
        // decimals.
        assertEquals(new BigDecimal("0.1235"), rewards.get(0).usd);
    }
}
