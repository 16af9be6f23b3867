/*
 * Keeps the SDK's process-wide state in static fields and runs its lifecycle. init checks the
 * config and asks the server for the app's settings. On a true status it stores the returned
 * links, token and colour, saves the credentials to preferences, loads the advertising ID,
 * registers the package-install receiver and periodic tracking work, and starts a one-minute
 * pending-rewards poll. The show overloads need that success first: each opens either the
 * agreement screen or the web view, based on a stored agreement flag. getConfig and
 * getOfferwallData return what init stored.
 */
package io.torsalio.sdk.playtime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import io.torsalio.sdk.playtime.internal.Activity.AgreementActivity;
import io.torsalio.sdk.playtime.internal.Activity.WebViewActivity;
import io.torsalio.sdk.playtime.internal.Background.Tracking;
import io.torsalio.sdk.playtime.internal.HttpClient;
import io.torsalio.sdk.playtime.internal.data.models.response.OfferwallData;
import io.torsalio.sdk.playtime.internal.data.models.response.OfferwallResponse;
import io.torsalio.sdk.playtime.internal.utils.AppInstallReceiver;
import io.torsalio.sdk.playtime.internal.utils.ErrorHandler;
import io.torsalio.sdk.playtime.internal.utils.PreferenceManager;
import io.torsalio.sdk.playtime.listener.OnInitResultListener;
import io.torsalio.sdk.playtime.listener.RewardListener;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class TorsaLio {
    /**
     * Set by init just before its first request and read by every other method; stays null until a
     * valid config has been accepted.
     */
    private static Config config;
    private static RewardListener rewardListener;

    /**
     * Stays null until an init response is parsed; after a response with a false status it holds
     * an empty OfferwallResponse.
     */
    private static OfferwallResponse offerwallResponse;

    private static ScheduledExecutorService scheduler;
    /**
     * isInitialized turns true only on a server response with a true status; isInitializing is
     * true only while that request is pending.
     */
    private static boolean isInitialized = false;
    private static boolean isInitializing = false;
    /**
     * These two flags make receiver registration and poller startup happen at most once per
     * process.
     */
    private static boolean isRegistered = false;
    private static boolean isSchedulerRunning = false;
    /**
     * Token from the init response, sent in the headers of every pending-rewards request.
     */
    private static String authToken;
    private static ScheduledFuture<?> rewardCheckTask;
    private TorsaLio() {
    }

    /**
     * The listener is assigned before the guards in init run, so it replaces any earlier listener
     * even when the SDK is already initialized; the poller reads this field on each tick.
     */
    public static synchronized void init(Config config, OnInitResultListener listener, RewardListener rewardListener) {
        TorsaLio.rewardListener = rewardListener;
        init(config, listener);
    }
    /**
     * The receiver is registered on the application context so it is not tied to the lifetime of
     * the caller's Activity.
     */
    private static void initAppInstallReceiver() {
        if (isRegistered) {
            return;
        }
        Context context = config.context.getApplicationContext();
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // Package-added broadcasts carry a package: data URI, and a filter without a data scheme
        // would match none of them.
        filter.addDataScheme("package");

        AppInstallReceiver receiver = new AppInstallReceiver();
        context.registerReceiver(receiver, filter);
        WorkManager workManager = WorkManager.getInstance(context);

        PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(
                Tracking.class,
                PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS,
                TimeUnit.MILLISECONDS)
                .build();

        // KEEP leaves an existing "TorsalioTracking" schedule in place, so calling init again in a
        // new process does not restart its timer.
        workManager.enqueueUniquePeriodicWork("TorsalioTracking",
                ExistingPeriodicWorkPolicy.KEEP, workRequest);

        isRegistered = true;
    }

    /**
     * The app ID must contain non-blank text, so "  " trims to empty and is rejected; secret_key
     * and external_id are not checked.
     */
    private static boolean isConfigValid(Config config) {
        return config != null && config.app_id != null && !config.app_id.trim().isEmpty() && config.context != null;
    }

    /**
     * getAdvertisingIdInfo blocks and may not run on the main thread, so it runs on its own
     * thread. The ID is saved under "GAID" through config.context. If the call fails, for example
     * without Play services, the error is only printed and no new value is saved.
     */
    private static void loadAndSetAdId(Context context) {
        Thread thread = new Thread(() -> {
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                String adId = adInfo.getId();
                new PreferenceManager(config.context).putString("GAID", adId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        thread.start();
    }

    /**
     * Always adds FLAG_ACTIVITY_NEW_TASK because config.context need not be an Activity. The
     * agreement flag defaults to false, so the agreement screen appears until that flag is stored
     * as true.
     */
    public static void show() {
        if (!isInitialized) {
            throw new IllegalStateException("Offerwall is not initialized. Call init() first.");
        }

        if (config == null || config.context == null) {
            throw new IllegalStateException("Invalid configuration. Check App ID and Context.");
        }

        PreferenceManager preferenceManager = new PreferenceManager(config.context);
        boolean state = preferenceManager.preferences.getBoolean("AGREEMENT_STATE", false);
        if (state) {
            Intent intent = new Intent(config.context, WebViewActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            config.context.startActivity(intent);
        } else {
            Intent intent = new Intent(config.context, AgreementActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            config.context.startActivity(intent);
        }
    }

    /**
     * Uses a single thread with an initial delay of 0 and a fixed delay of one minute, so the
     * first poll runs at once. The outer catch matters: an exception that escaped the runnable
     * would cancel every later run of a fixed-delay task.
     */
    private static void startRewardChecking() {
        if (isSchedulerRunning) {
            return;
        }
        isSchedulerRunning = true;
        scheduler = Executors.newSingleThreadScheduledExecutor();
        rewardCheckTask = scheduler.scheduleWithFixedDelay(() -> {
            try {
                if (rewardListener != null) {
                    if (config.context != null && config.context.getApplicationContext() != null) {
                        HttpClient.request(config.app_id + "/pending-rewards", 2, HttpClient.buildHeaders(config, authToken), new HttpClient.Callback() {
                            @Override
                            public void onSuccess(JSONObject result) {
                                try {
                                    boolean isReward = result.getBoolean("status");
                                    if (isReward) {
                                        // Both amounts are parsed from strings and rounded to four
                                        // decimals, half up. For example, "0.12345" becomes
                                        // 0.1235, while "0.00004" becomes 0.0000 and is then
                                        // dropped.
                                        BigDecimal usdAmount = new BigDecimal(result.getString("usd"))
                                                .setScale(4, RoundingMode.HALF_UP);
                                        BigDecimal rewardAmount = new BigDecimal(result.getString("reward"))
                                                .setScale(4, RoundingMode.HALF_UP);

                                        // compareTo ignores scale; equals would treat 0.0000 and
                                        // BigDecimal.ZERO (scale 0) as different and pass zero
                                        // rewards through.
                                        if (usdAmount.compareTo(BigDecimal.ZERO) != 0 && rewardListener != null) {
                                            rewardListener.onRewardReceive(new Reward(usdAmount, rewardAmount));
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.i("TorsaLio", "Exception: " + e.getMessage());
                                }
                            }

                            @Override
                            public void onError(Exception e) {
                                Log.i("TorsaLio", "onError: " + e.getMessage());
                            }
                        });

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 0, 1, TimeUnit.MINUTES);

    }


    /**
     * The guards run in a fixed order: already initialized reports success, a pending request
     * reports failure, and a bad config reports failure. The static config is replaced only after
     * all three pass.
     */
    public static synchronized void init(Config config, final OnInitResultListener listener) {
        if (TorsaLio.isInitialized) {
            Toast.makeText(config.context, "SDK already initialized.", Toast.LENGTH_SHORT).show();
            listener.onSuccess();
            return;
        }

        if (TorsaLio.isInitializing) {
            listener.onFailed("SDK is already initializing. Please wait...");
            return;
        }

        if (!isConfigValid(config)) {
            listener.onFailed("Invalid configuration. Check App ID and Context.");
            return;
        }

        TorsaLio.isInitializing = true;
        TorsaLio.config = config;

        HttpClient.request(TorsaLio.config.app_id + "/", 1, HttpClient.buildHeaders(TorsaLio.config, null), new HttpClient.Callback() {
            @Override
            public void onSuccess(JSONObject result) {

                // Cleared first in both callbacks so that a later init can try again after this
                // response.
                TorsaLio.isInitializing = false;
                try {
                    OfferwallResponse response = new OfferwallResponse();
                    // org.json getters throw on a missing key, even when the result is unused like
                    // msg here. The throw lands in the catch below, which reports the failure.
                    boolean success=result.getBoolean("status");
                    result.getString("msg");
                    if(success) {
                        int trackingTime = result.getInt("playtime_tracking_time");
                        response.webviewLink= result.getString("webview_link");
                        response.token = result.getString("token");
                        response.policyLink = result.getString("policy_link");
                        response.termsLink = result.getString("terms_link");
                        JSONObject data = result.getJSONObject("data");
                        OfferwallData offerwallData = new OfferwallData();
                        data.getInt("status");
                        data.getString("title");
                        offerwallData.primaryColor = data.getString("primary_color");
                        response.offerwallData = offerwallData;
                        if (result.has("OfferwallCurrency")) {
                            JSONObject currency = result.getJSONObject("OfferwallCurrency");
                            String currencyName = currency.getString("name");
                            String currencyIconURL = currency.getString("icon_url");
                            // A server value of the text "null", in any case, becomes an empty
                            // string; for example, "NULL" gives "".
                            response.currencyName = currencyName.toLowerCase(Locale.ROOT).equals("null") ? "" : currencyName;
                            response.currencyIcon = currencyIconURL.toLowerCase(Locale.ROOT).equals("null") ? "" : currencyIconURL;
                        }
                        // The caller is notified before the event is sent and before the settings
                        // are saved, so show can already be called while authToken may still be
                        // null.
                        TorsaLio.isInitialized = true;
                        listener.onSuccess();
                        JSONObject apiJsonObject = new JSONObject();
                        apiJsonObject.put("event_type", "SDK_INITIALIZED");
                        apiJsonObject.put("event_details", new JSONArray());
                        // Built with the token from this response, because authToken has not been
                        // assigned yet.
                        HttpClient.sendEvent(apiJsonObject, HttpClient.buildHeaders(TorsaLio.config, result.getString("token")));
                        PreferenceManager preferenceManager = new PreferenceManager(TorsaLio.config.context);
                        // Each value is written in its own apply, so the values persist in
                        // preferences after the process ends.
                        preferenceManager.preferences.edit().putString("TORSALIO_APP_ID", TorsaLio.config.app_id).apply();
                        preferenceManager.preferences.edit().putString("TORSALIO_SECRET", TorsaLio.config.secret_key).apply();
                        preferenceManager.preferences.edit().putString("TORSALIO_EXTERNAL",  TorsaLio.config.external_id).apply();
                        preferenceManager.preferences.edit().putInt("TORSALIO_TRACKING_TIME_INTERVAL",trackingTime).apply();
                        preferenceManager.preferences.edit().putString("TORSALIO_TOKEN",response.token).apply();
                        loadAndSetAdId(TorsaLio.config.context);
                        initAppInstallReceiver();
                        // Must be assigned before startRewardChecking, whose first poll runs
                        // immediately and builds its headers from this field.
                        authToken = response.token;
                        startRewardChecking();
                    }else {
                        // isInitialized stays false on this path, so the caller can call init
                        // again.
                        ErrorHandler.handleError(result);
                        listener.onFailed("Failed to initialize playtime.");
                    }

                    offerwallResponse = response;
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onFailed("Failed to initialize playtime.");
                }
            }

            @Override
            public void onError(Exception e) {
                // Clearing the flag lets a later init call retry after a network error.
                TorsaLio.isInitializing = false;
                listener.onFailed("Failed to initialize playtime.");
            }
        });
    }
    /**
     * Without FLAG_ACTIVITY_NEW_TASK, Android needs config.context to be an Activity for
     * startActivity to work. Pass true whenever it may be the application context.
     */
    public static void show(boolean isNewTaskAllow) {
        if (!isInitialized) {
            throw new IllegalStateException("Offerwall is not initialized. Call init() first.");
        }

        if (config == null || config.context == null) {
            throw new IllegalStateException("Invalid configuration. Check App ID and Context.");
        }

        PreferenceManager preferenceManager = new PreferenceManager(config.context);
        boolean state = preferenceManager.preferences.getBoolean("AGREEMENT_STATE", false);
        if (state) {
            Intent intent = new Intent(config.context, WebViewActivity.class);
            if (isNewTaskAllow)
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            config.context.startActivity(intent);
        } else {
            Intent intent = new Intent(config.context, AgreementActivity.class);
            if (isNewTaskAllow)
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            config.context.startActivity(intent);
        }
    }
    /**
     * Starts the screen from the given Activity, which must not be null, but still reads the
     * agreement flag through config.context.
     */
    public static void show(boolean isNewTaskAllow,Activity activity) {
        if (!isInitialized) {
            throw new IllegalStateException("Offerwall is not initialized. Call init() first.");
        }

        if (config == null || config.context == null) {
            throw new IllegalStateException("Invalid configuration. Check App ID and Context.");
        }

        PreferenceManager preferenceManager = new PreferenceManager(config.context);
        boolean state = preferenceManager.preferences.getBoolean("AGREEMENT_STATE", false);
        if (state) {
            Intent intent = new Intent(activity, WebViewActivity.class);
            if (isNewTaskAllow)
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } else {
            Intent intent = new Intent(activity, AgreementActivity.class);
            if (isNewTaskAllow)
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
    }

    /**
     * Returns null until an init call has passed the config check.
     */
    public static Config getConfig() {
        return config;
    }

    /**
     * Returns null before any init response has been parsed.
     */
    public static OfferwallResponse getOfferwallData() {
        return offerwallResponse;
    }
}
