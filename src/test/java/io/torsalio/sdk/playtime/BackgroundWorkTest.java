package io.torsalio.sdk.playtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowUsageStatsManager;

@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkTest extends ServerTestBase {

    private ListenableWorker.Result runTracking() {
        return TestWorkerBuilder.from(context, Tracking.class, Executors.newSingleThreadExecutor()).build().doWork();
    }

    @Test
    public void trackingReportsTheIntervalsUsageWhichCreditsAPlaytimeOffer() throws Exception {
        initAndWait();
        call("demo-app/offers/103/generate-link", HttpClient.POST, null);
        long now = System.currentTimeMillis();
        UsageStatsManager usageStats = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usageStats).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.example.racer")
                        .setFirstTimeStamp(now - 12 * 60_000).setLastTimeStamp(now - 1000)
                        .setTotalTimeInForeground(11 * 60_000).build());

        assertEquals(ListenableWorker.Result.success(), runTracking());
        JSONObject reward = call("demo-app/pending-rewards", HttpClient.POST, null);
        assertTrue(reward.getBoolean("status"));
        assertEquals("500", reward.getString("reward"));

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

        bridge.updatePlaytimeUsage("onUsageUpdated");
        waitUntil(() -> "onUsageUpdated(true)".equals(shadowOf(wall.webView).getLastEvaluatedJavascript()));
    }

    @Test
    public void anInstalledOfferAppIsReportedAndItsRewardDelivered() throws Exception {
        initAndWait();
        WebViewActivity wall = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        WebAppInterface bridge = (WebAppInterface) shadowOf(wall.webView).getJavascriptInterface("AndroidBridge");
        bridge.redirectToOffer("Puzzle", "101", "https://torsalio.example/puzzle.png");
        waitUntil(() -> shadowOf(wall).getNextStartedActivity() != null);

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.puzzle";
        shadowOf(context.getPackageManager()).installPackage(installed);
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.puzzle")));
        waitUntil(() -> serverLogged("APP_INSTALLED"));

        restartSdk();
        initialized = false;
        initAndWait();
        waitUntil(() -> rewards.size() == 1);
        assertEquals(new BigDecimal("0.1235"), rewards.get(0).usd);
    }
}
