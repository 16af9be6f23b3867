package io.torsalio.sdk.playtime.internal.Background;

import android.content.pm.PackageManager;
import android.util.Log;

import io.torsalio.sdk.playtime.Config;
import io.torsalio.sdk.playtime.internal.HttpClient;
import io.torsalio.sdk.playtime.internal.utils.PreferenceManager;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the server which clicked offers still wait for their install, and reports each one whose
 * app is now on the device, which credits that offer's reward.
 */
public class InstallVerifier {
    private final Config config;

    public InstallVerifier(Config config) {
        this.config = config;
    }

    public void verify() {
        String token = new PreferenceManager(config.context).preferences.getString("TORSALIO_TOKEN", null);
        Map<String, String> headers = HttpClient.buildHeaders(config, token);
        HttpClient.request(config.app_id + "/pending-installs", HttpClient.GET, headers, new HttpClient.Callback() {
            @Override
            public void onSuccess(JSONObject result) {
                JSONArray offers = result.optJSONArray("offers");
                for (int i = 0; offers != null && i < offers.length(); i++) {
                    JSONObject offer = offers.optJSONObject(i);
                    String packageName = offer.optString("package_name");
                    if (isInstalled(packageName)) {
                        try {
                            JSONObject details = new JSONObject();
                            details.put("campaign_id", offer.getString("offer_id"));
                            details.put("package_name", packageName);
                            JSONObject event = new JSONObject();
                            event.put("event_type", "APP_INSTALLED");
                            event.put("event_details", details);
                            HttpClient.sendEvent(event, headers);
                        } catch (Exception e) {
                            Log.e("InstallVerifier", "Bad offer: " + e.getMessage());
                        }
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                Log.e("InstallVerifier", "Pending installs not loaded: " + e.getMessage());
            }
        });
    }

    private boolean isInstalled(String packageName) {
        try {
            config.context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
