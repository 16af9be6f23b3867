/*
 * Bridges JavaScript in an offerwall WebView to native code. Page scripts call the annotated
 * methods to check installed packages, read the stored advertising ID and recolor the system bars.
 * They also open the redirecting overlay for an offer and run a one-off tracking job whose result
 * is passed back to a named JavaScript function. Playtime offers need usage-access permission
 * first; without it, a dialog leads the user to system settings. Bridge calls arrive on a WebView
 * background thread, so several methods post their UI work to the activity.
 */
package io.torsalio.sdk.playtime.listener;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Process;
import android.util.Log;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleOwner;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import io.torsalio.sdk.R;
import io.torsalio.sdk.playtime.Config;
import io.torsalio.sdk.playtime.internal.Background.Tracking;
import io.torsalio.sdk.playtime.internal.Bottomsheet.RedirectingOverlayFragment;
import io.torsalio.sdk.playtime.internal.data.models.response.OfferwallResponse;
import io.torsalio.sdk.playtime.internal.utils.PreferenceManager;

import java.util.regex.Pattern;

public class WebAppInterface {
    Context mContext;
    Activity mActivity;
    OfferwallResponse offerwallResponse;
    Config config;
    FragmentManager fragmentManager;
    WebView webView;

    /**
     * Matches an identifier or a dotted path such as app.onDone; "foo()" or anything with spaces
     * or quotes fails, so only a plain name reaches the script built in updatePlaytimeUsage.
     */
    private static final Pattern JS_FUNCTION_NAME =
            Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*");

    private static boolean isFunctionName(String name) {
        return name != null && JS_FUNCTION_NAME.matcher(name).matches();
    }

    public WebAppInterface(Context c, Activity activity, WebView webView, OfferwallResponse offerwall_response, Config config, FragmentManager fragmentManager) {
        mContext = c;
        mActivity = activity;
        offerwallResponse = offerwall_response;
        this.webView = webView;
        this.config = config;
        this.fragmentManager = fragmentManager;
    }

    /**
     * Cancel only closes the dialog; Enable opens the settings screen.
     */
    private void showUsageAccessDialog() {

        AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                .setTitle("Enable Usage Access Permission")
                .setMessage("To keep tracking, we need app usage permission. If " +
                        "you don't grant this permission, your task may automatically fail after " +
                        "some time, and you won't receive any reward.")
                .setPositiveButton("Enable", (dialog, which) -> {
                    requestUsageStatsPermission();
                })
                .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                .setCancelable(false)
                .show();
        // getButton returns a button only after show, so the color is set here rather than on the
        // builder.
        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(mContext.getColor(R.color.primary_color));
    }

    /**
     * checkOpNoThrow returns a mode instead of throwing, and only MODE_ALLOWED counts as granted,
     * so MODE_DEFAULT reads as not granted.
     */
    public boolean hasUsageStatsPermission() {
        AppOpsManager appOpsManager = (AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOpsManager.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                mContext.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    @JavascriptInterface
    public boolean isAppInstalled(String packageName) {
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo != null;
        } catch (Exception ex) {
            Log.e("Exception", "Package name not found.: ", ex.getCause());
            return false;
        }
    }

    @JavascriptInterface
    public String getGoogleAdvertisingID() {
        PreferenceManager preferenceManager = new PreferenceManager(mContext);
        return  preferenceManager.preferences.getString("GAID", "");
    }

    @JavascriptInterface
    public void redirectToOffer(String title, String offerId, String image) {
        // The overlay uses the session token from the offerwall response.
        new RedirectingOverlayFragment(config, offerwallResponse.token, offerId, image).show(fragmentManager, "OfferView");
    }

    @JavascriptInterface
    public void setThemeColor(String statusColor, String navColor){
        try {
            // Both colors are parsed before anything is posted, so one invalid string such as
            // "bluish" throws IllegalArgumentException and neither bar changes; "#FF0000" parses.
            final int statusBarColor = Color.parseColor(statusColor);
            final int navigationBarColor = Color.parseColor(navColor);
            mActivity.runOnUiThread(() -> {
                Window window = mActivity.getWindow();
                window.setStatusBarColor(statusBarColor);
                window.setNavigationBarColor(navigationBarColor);
            });
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void updatePlaytimeUsage(String callbackFnName){
        // Only names passing the identifier pattern are spliced into JavaScript; anything else is
        // logged and dropped with no callback.
        if (!isFunctionName(callbackFnName)) {
            Log.e("WebAppInterface", "Invalid callback function name");
            return;
        }
        // LiveData observers must be registered on the main thread, so enqueueing and observing
        // happen inside this runnable.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(Tracking.class).build();
                    WorkManager.getInstance(mContext).enqueue(workRequest);

                    WorkManager.getInstance(mContext)
                            .getWorkInfoByIdLiveData(workRequest.getId())
                            .observe((LifecycleOwner) mContext, workInfo -> {
                                // The observer fires on every state change, but only a finished
                                // state (succeeded, failed or cancelled) calls back, for example
                                // "onDone(true)" after success.
                                if (workInfo != null && workInfo.getState().isFinished()) {
                                    boolean success = workInfo.getState() == WorkInfo.State.SUCCEEDED;
                                    String js = callbackFnName + "(" + success + ")";
                                    webView.post(() -> webView.evaluateJavascript(js, null));
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                    String js =  callbackFnName + "(" + false + ")";
                    webView.post(() -> webView.evaluateJavascript(js, null));
                }
            }
        });
    }


    @JavascriptInterface
    public void redirectToPlaytime(String offerId, String image){
        // Permission is checked on each call; without it no overlay is shown, only the dialog.
        if (hasUsageStatsPermission()) {
            new RedirectingOverlayFragment(config, offerwallResponse.token, offerId, image, 0).show(fragmentManager, "OfferView");
        } else {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showUsageAccessDialog();
                }
            });
        }
    }



    /**
     * The intent data is this app's package URI on the usage-access settings action.
     */
    public void requestUsageStatsPermission() {
        Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
        intent.setData(Uri.parse("package:" + mContext.getPackageName()));
        mContext.startActivity(intent);
    }
}
