package io.torsalio.sdk.playtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.work.WorkManager;

import io.torsalio.sdk.playtime.internal.Activity.AgreementActivity;
import io.torsalio.sdk.playtime.internal.Activity.WebViewActivity;
import io.torsalio.sdk.playtime.internal.HttpClient;
import io.torsalio.sdk.playtime.internal.utils.PreferenceManager;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import offerwall.OfferwallApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TorsaLioTest extends ServerTestBase {

    @Test
    public void initSavesTheSettingsAndStartsTheBackgroundWork() throws Exception {
        initAndWait();

        SharedPreferences preferences = new PreferenceManager(context).preferences;
        // The events endpoint appends the event type to its log line, so this waits for the stored
        // token and for the SDK's SDK_INITIALIZED event to be posted before the preferences are
        // read.
        waitUntil(() -> preferences.contains("TORSALIO_TOKEN") && serverLogged("SDK_INITIALIZED"));
        assertEquals("demo-app", preferences.getString("TORSALIO_APP_ID", null));
        assertEquals("demo-secret", preferences.getString("TORSALIO_SECRET", null));
        assertEquals("user-1", preferences.getString("TORSALIO_EXTERNAL", null));
        assertEquals(token(), preferences.getString("TORSALIO_TOKEN", null));
        // The interval is the playtime_tracking_time that the server's init response carries for
        // demo-app.
        assertEquals(15, preferences.getInt("TORSALIO_TRACKING_TIME_INTERVAL", 0));
        assertEquals("https://playweb.offerwall.example/featured", TorsaLio.getOfferwallData().webviewLink);
        // Exactly one work entry under this unique name shows that init enqueued the tracking work
        // once.
        assertEquals(1, WorkManager.getInstance(context).getWorkInfosForUniqueWork("TorsalioTracking").get().size());
        waitUntil(() -> serverLogged("pending-rewards"));
    }

    @Test
    public void initFailsOnABadConfigAWrongSecretAndNoServer() throws Exception {
        // A blank app id fails without waiting, so the failure is counted before any request is
        // made.
        init(new Config(context, "  ", "demo-secret", "user-1"));
        assertEquals(1, failures.size());

        // The server answers a wrong secret with HTTP 200 and status false, so this failure comes
        // from the response body.
        init(config("wrong-secret"));
        waitUntil(() -> failures.size() == 2);

        server.stop();
        init(config("demo-secret"));
        waitUntil(() -> failures.size() == 3);
        assertFalse(initialized);

        // A true status with a key missing further on fails, and a later init still sets the SDK up.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(OfferwallApiServer.DATA_FILE)), StandardCharsets.UTF_8));
        data.getJSONArray("apps").getJSONObject(0).getJSONObject("currency").remove("icon_url");
        Path noIcon = Files.createTempFile("offerwall-data", ".json");
        Files.write(noIcon, data.toString().getBytes(StandardCharsets.UTF_8));
        // serve replaces the stopped server with one on a new port and points the SDK's URL
        // property at it.
        serve(noIcon.toString());
        init(config("demo-secret"));
        waitUntil(() -> failures.size() == 4);
        assertFalse(initialized);

        server.stop();
        // initialized is still false here, so initAndWait can only pass on a real success.
        serve(OfferwallApiServer.DATA_FILE);
        initAndWait();
        assertNotNull(token());
    }

    @Test
    public void thePollDeliversACreditedRewardRoundedToFourDecimals() throws Exception {
        initAndWait();
        installOffer("101", "com.example.puzzle");
        installOffer("102", "com.example.quiz");

        // The server keeps the same token for demo-app and user-1, and each init polls
        // pending-rewards once, taking one queued reward per poll.
        restartSdk();
        initialized = false;
        initAndWait();
        waitUntil(() -> rewards.size() == 1);
        // BigDecimal.equals compares scale, so both values must come back with exactly four
        // decimals, for example 123.4500 and not 123.45.
        assertEquals(new BigDecimal("0.1235"), rewards.get(0).usd);
        assertEquals(new BigDecimal("123.4500"), rewards.get(0).reward);

        // The 0.00004 reward of offer 102 is the next one; it rounds to zero and is not handed on.
        restartSdk();
        initialized = false;
        initAndWait();
        // Three polls, one per init, mean that the second queued reward has been fetched.
        waitUntil(() -> server.log().stream().filter(line -> line.contains("pending-rewards")).count() == 3);
        Thread.sleep(300);
        waitUntil(() -> true);
        assertEquals(1, rewards.size());
    }

    /**
     * The install event credits only a click with the same token, offer id and package name, so
     * generate-link must come first.
     */
    private void installOffer(String offerId, String packageName) throws Exception {
        call("demo-app/offers/" + offerId + "/generate-link", HttpClient.POST, null);
        call("events", HttpClient.POST, new JSONObject().put("event_type", "APP_INSTALLED")
                .put("event_details", new JSONObject().put("campaign_id", offerId).put("package_name", packageName)));
    }

    @Test
    public void showOpensTheAgreementUntilItIsGivenThenTheWall() throws Exception {
        assertThrows(IllegalStateException.class, TorsaLio::show);

        initAndWait();
        TorsaLio.show();
        Intent first = shadowOf(context).getNextStartedActivity();
        assertEquals(AgreementActivity.class.getName(), first.getComponent().getClassName());

        // Storing the agreement flag makes the next show skip the agreement screen.
        new PreferenceManager(context).preferences.edit().putBoolean("AGREEMENT_STATE", true).apply();
        TorsaLio.show(true);
        Intent second = shadowOf(context).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), second.getComponent().getClassName());
        assertTrue((second.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
