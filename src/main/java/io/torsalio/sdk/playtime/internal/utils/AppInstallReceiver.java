package io.torsalio.sdk.playtime.internal.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import io.torsalio.sdk.playtime.Config;
import io.torsalio.sdk.playtime.internal.Background.InstallVerifier;

/**
 * Registered by init for package-added broadcasts: a newly installed package may be an offer's
 * app, so the install is checked against the server's pending installs.
 */
public class AppInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())
                || intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            return;
        }
        SharedPreferences preferences = new PreferenceManager(context).preferences;
        String appId = preferences.getString("TORSALIO_APP_ID", null);
        if (appId == null) {
            return;
        }
        Config config = new Config(context.getApplicationContext(), appId,
                preferences.getString("TORSALIO_SECRET", null),
                preferences.getString("TORSALIO_EXTERNAL", null));
        new InstallVerifier(config).verify();
    }
}
