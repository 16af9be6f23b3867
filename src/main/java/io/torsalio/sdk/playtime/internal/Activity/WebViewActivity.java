/*
 * Hosts the offerwall web page in a WebView behind a loading overlay and adds the activity's own
 * dialogs and picker around it. onCreate wires the views, starts a spinning star and rotating
 * captions, builds the page URL from the stored offerwall response and config, registers a
 * JavaScript bridge, then loads the page. When the page finishes loading, playStarAnimation zooms
 * the star out and stopLoadingAnimations hides the overlay. Back presses, network loss, an active
 * VPN and page file-chooser requests each get their own dialog or view. onResume re-runs install
 * verification and the VPN check, and onDestroy stops the handler loop, animations, dialog and
 * network callback that onCreate started.
 */
package io.torsalio.sdk.playtime.internal.Activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.button.MaterialButton;

import io.torsalio.sdk.R;
import io.torsalio.sdk.playtime.Config;
import io.torsalio.sdk.playtime.TorsaLio;
import io.torsalio.sdk.playtime.internal.Background.InstallVerifier;
import io.torsalio.sdk.playtime.internal.data.models.response.OfferwallResponse;
import io.torsalio.sdk.playtime.internal.utils.PreferenceManager;
import io.torsalio.sdk.playtime.internal.utils.VPNDetector;
import io.torsalio.sdk.playtime.listener.WebAppInterface;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WebViewActivity extends AppCompatActivity {

    public ImageView appLogo;
    public WebViewActivity activity;
    public WebView webView;
    public LinearLayout errorView;
    public Config config;
    public AlertDialog vpnDialog;
    public ConnectivityManager connectivityManager;
    public ConnectivityManager.NetworkCallback networkCallback;
    public OfferwallResponse offerwallResponse;
    public PreferenceManager preferenceManager;
    public ImageView starImage;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by onPageFinished and checked when the star's spin ends, so the reveal starts whichever
     * of the two happens later.
     */
    public boolean pageLoaded = false;
    public Runnable messageRotator;
    public AppCompatTextView messageView;
    public LottieAnimationView lottieView;
    public ConstraintLayout loadingOverlay;
    public AlertDialog exitDialog;
    public OnBackPressedCallback backPressedCallback;

    public boolean exitDialogShown = false;

    /**
     * Gates both reveal paths: onPageFinished and the star-spin end listener only call
     * playStarAnimation while this is true.
     */
    public boolean revealEnabled = true;

    /**
     * On the featured page, or when the WebView has no history, back asks for exit confirmation
     * instead of navigating; everywhere else it steps back in the page history.
     * backPressedCallback applies the same rule.
     */
    @Override
    public final void onBackPressed() {
        if (webView.canGoBack()) {
            String currentUrl = webView.getUrl();

            // On the featured page going back means leaving the offerwall
            if (currentUrl != null &&
                    currentUrl.startsWith("https://playweb.offerwall.example/featured")) {

                showExitDialog();
            } else {
                webView.goBack();
            }
        } else {
            showExitDialog();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept so listeners and the exit dialog can reach the activity as a context without
        // qualifying this.
        activity = this;

        Window window = getWindow();
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.white));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.white));

        setContentView(R.layout.activity_webview);

        appLogo = findViewById(R.id.app_logo);
        webView = findViewById(R.id.webview);
        errorView = findViewById(R.id.errorView);
        loadingOverlay = findViewById(R.id.loadingOverlay);
        starImage = findViewById(R.id.star);
        lottieView = findViewById(R.id.lottie);
        messageView = findViewById(R.id.textview);

        preferenceManager = new PreferenceManager(activity);

        offerwallResponse = TorsaLio.getOfferwallData();

        try{
            // config is assigned before the icon lookup, so a failed lookup leaves it set; if
            // getConfig itself throws, config stays null and the config-based query parameters
            // below are skipped.
            config = TorsaLio.getConfig();
            String packageName = getPackageName();
            Drawable appIcon = config.context.getPackageManager().getApplicationIcon(packageName);

            if (appLogo != null) {
                appLogo.setImageDrawable(appIcon);
            }

        } catch (Exception e){
            Log.e("WebViewActivity", "NameNotFoundException: ", e.getCause());
        }

        lottieView.setAnimation(R.raw.right_arrow);
        lottieView.playAnimation();

        Animation rotate = new RotateAnimation(
                0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        // One full turn over 3000 ms, not repeated; the end listener below decides whether the
        // reveal starts then.
        rotate.setDuration(3000);
        rotate.setFillAfter(true);
        rotate.setInterpolator(new LinearInterpolator());
        starImage.startAnimation(rotate);

        rotate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // The 200 ms delay lets the finished spin settle. If the page is still loading at
                // that point nothing happens here, and onPageFinished starts the reveal instead.
                mainHandler.postDelayed(() -> {
                    if (revealEnabled && pageLoaded){
                        playStarAnimation();
                    }
                }, 200);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        String[] messages = {"Lining up the best deals for you", "Hang tight!", "Almost there..."};
        // A one-element array so the anonymous Runnable can advance the counter; the modulo cycles
        // the captions, e.g. the fifth run has index 4 and shows messages[1].
        final int[] index = {0};

        messageRotator = new Runnable() {
            @Override
            public void run() {
                messageView.setText(messages[index[0] % messages.length]);
                index[0]++;
                // Reschedules itself every 5000 ms until playStarAnimation or onDestroy removes it
                // from mainHandler.
                mainHandler.postDelayed(this, 5000);
            }
        };

        mainHandler.post(messageRotator);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Together with LOAD_NO_CACHE this makes each open of the activity fetch the page fresh
        // and start with no back history.
        webView.clearCache(true);
        webView.clearHistory();

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                webView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);

                LinearLayout retryLayout = findViewById(R.id.retryLayout);

                // Retry only hides the error view and reloads the URL that failed; the WebView
                // becomes visible again through onPageFinished.
                retryLayout.setOnClickListener(v -> {
                    errorView.setVisibility(View.GONE);
                    webView.loadUrl(failingUrl);
                });
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The WebView is made visible here, which also restores it after the error view or
                // the network-loss handler hid it.
                pageLoaded = true;
                if (revealEnabled){
                    playStarAnimation();
                }
                webView.setVisibility(View.VISIBLE);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(
                    WebView webView,
                    ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {

                // Stored so filePickerLauncher can deliver the result later; returning true below
                // tells the WebView this activity will call the callback.
                WebViewActivity.this.filePathCallback = filePathCallback;

                Intent intent = fileChooserParams.createIntent();
                try {
                    filePickerLauncher.launch(
                            Intent.createChooser(intent, "Select File")
                    );
                } catch (Exception e) {
                    // Clearing the field and returning false leaves the request to the WebView's
                    // default handling, so the stale callback is never invoked by the launcher.
                    WebViewActivity.this.filePathCallback = null;
                    Toast.makeText(
                            WebViewActivity.this,
                            "Cannot open file picker",
                            Toast.LENGTH_SHORT
                    ).show();
                    return false;
                }
                return true;
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        Map<String, String> queryParams = new HashMap<>();
        // Each value falls back to an empty string when no offerwall response is stored, so the
        // URL is still built.
        queryParams.put("token", offerwallResponse != null ? offerwallResponse.token : "");
        queryParams.put("primary-color", offerwallResponse != null ? offerwallResponse.offerwallData.primaryColor : "");
        queryParams.put("currency-icon", offerwallResponse != null ? offerwallResponse.currencyIcon : "");
        queryParams.put("currency-name", offerwallResponse != null ? offerwallResponse.currencyName : "");
        queryParams.put("sdk-version", "1.0.12");

        // The config-derived values are added in one try block; if any of them throws, the ones
        // already put stay and the rest are left out.
        if (config != null) {
            try {

                queryParams.put("secret-key", config.secret_key);
                queryParams.put("offerwall-id", config.app_id);
                queryParams.put("device-id", Settings.Secure.getString(config.context.getContentResolver(), Settings.Secure.ANDROID_ID));
                queryParams.put("google-advertising-id", preferenceManager.preferences.getString("GAID", ""));
                queryParams.put("external-id", config.external_id);
                queryParams.put("country-code", Locale.getDefault().getCountry());

            } catch (Exception e) {
                Log.e("WebViewActivity", "Exception: ", e.getCause());
            }
        }

        // Registered with the dispatcher and enabled from the start; it applies the same
        // featured-page and empty-history rule as onBackPressed.
        backPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webView.canGoBack()) {
                    String currentUrl = webView.getUrl();

                    if (currentUrl != null &&
                            currentUrl.startsWith("https://playweb.offerwall.example/featured")) {

                        showExitDialog();
                    } else {
                        webView.goBack();
                    }
                } else {
                    showExitDialog();
                }
            }
        };

        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);

        String url = offerwallResponse != null ? offerwallResponse.webviewLink : "";

        // With no response the base is an empty string, so the built URL holds only the query
        // string. appendQueryParameter encodes each value, and HashMap iteration sets the
        // parameter order.
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();

        for (Map.Entry<String, String> entry : queryParams.entrySet()) {
            uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
        }

        String encodedUrl = uriBuilder.build().toString();


        WebAppInterface webAppInterface = new WebAppInterface(
                WebViewActivity.this,
                this,
                webView,
                offerwallResponse,
                config,
                getSupportFragmentManager());

        // Added before loadUrl, because an interface added with addJavascriptInterface is only
        // visible to pages loaded after it.
        webView.addJavascriptInterface(webAppInterface, "AndroidBridge");

        webView.loadUrl(encodedUrl);

        // The VPN check also runs in onResume right after onCreate; showVpnDialog dismisses any
        // dialog already showing, so only one stays on screen.
        if (VPNDetector.isVpnActive(this)) {
            showVpnDialog();
        }

        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onLost(@NonNull Network network) {
                // onLost arrives off the main thread, so the view changes are posted to the UI
                // thread.
                runOnUiThread(() -> {
                    webView.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                });
            }
        };

        // Tracks the default network for the activity's lifetime; onDestroy unregisters it.
        connectivityManager.registerDefaultNetworkCallback(networkCallback);
    }

    public ValueCallback<Uri[]> filePathCallback;

    // Hands the picked file back to the page, or null when the picker was cancelled
    public final ActivityResultLauncher<Intent> filePickerLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {

                        if (filePathCallback != null) {

                            // Stays null unless the picker returned RESULT_OK with a data URI, so
                            // a cancelled or empty pick reports null to the page.
                            Uri[] results = null;

                            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                                Uri uri = result.getData().getData();
                                if (uri != null) {
                                    results = new Uri[]{uri};
                                }
                            }

                            filePathCallback.onReceiveValue(results);
                            // Cleared after one delivery so a later result cannot report to a
                            // request that was already answered.
                            filePathCallback = null;
                        }
                    });

    @Override
    public final void onResume() {
        super.onResume();

        // Install verification runs on every resume, but only when both the config and stored
        // offerwall data are present.
        if (config != null && TorsaLio.getOfferwallData() != null) {
            new InstallVerifier(config).verify();
        }

        if (VPNDetector.isVpnActive(this)) {
            showVpnDialog();
        } else {
            // Returning without an active VPN, for example from the VPN settings screen, dismisses
            // the blocking dialog.
            if (vpnDialog != null && vpnDialog.isShowing()) {
                vpnDialog.dismiss();
            }
        }
    }

    public final void showVpnDialog() {
        if (vpnDialog != null && vpnDialog.isShowing()) {
            vpnDialog.dismiss();
        }

        // Not cancelable and closed only by its buttons: Exit finishes the activity, and Disable
        // VPN opens the system VPN settings so onResume can check again on return.
        vpnDialog = new AlertDialog.Builder(this)
                .setTitle("VPN Not Allowed")
                .setMessage("Please disable VPN to continue using Playtime Wall.")
                .setCancelable(false)
                .setPositiveButton("Disable VPN", (dialog, which) -> {
                    try {
                        startActivity(new Intent(Settings.ACTION_VPN_SETTINGS));
                    } catch (Exception e) {
                        Toast.makeText(
                                this,
                                "Unable to open VPN settings",
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                })
                .setNegativeButton("Exit", (dialog, which) -> finish())
                .show();

        vpnDialog.setCanceledOnTouchOutside(false);

        // Returning true for the back key consumes it, so back cannot close the dialog either.
        vpnDialog.setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);

        vpnDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(getResources().getColor(R.color.primary_color, getTheme()));
    }

    public final void playStarAnimation() {

        // Stops the spin before the zoom starts, and stops the caption loop so the text stays put
        // during the reveal.
        starImage.clearAnimation();

        if (messageRotator != null) {
            mainHandler.removeCallbacks(messageRotator);
        }

        AnimationSet animation = new AnimationSet(true);

        // Scales about the image centre from 1x to 25x while the alpha drops from 1 to 0.2, both
        // over 700 ms, so the star fills the screen as it fades.
        ScaleAnimation zoom = new ScaleAnimation(
                1f, 25f,
                1f, 25f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        zoom.setDuration(700);
        zoom.setFillAfter(true);

        AlphaAnimation fade = new AlphaAnimation(1f, 0.2f);
        fade.setDuration(700);
        fade.setFillAfter(true);

        animation.addAnimation(zoom);
        animation.addAnimation(fade);

        starImage.startAnimation(animation);

        // Scheduled for the same 700 ms as the zoom and fade, so the overlay is hidden once the
        // reveal animation ends.
        new Handler().postDelayed(this::stopLoadingAnimations, 700);
    }

    public final void stopLoadingAnimations() {
        lottieView.pauseAnimation();
        lottieView.clearAnimation();
        starImage.setAnimation(null);
        loadingOverlay.setVisibility(View.GONE);
    }

    public final void showExitDialog() {

        // The flag stops a second back press from reshowing a dialog that is already open.
        if (exitDialogShown) return;

        // Built once and reused on later calls; the buttons and dismiss listener are attached only
        // at that first build.
        if (exitDialog == null) {

            View dialogView = LayoutInflater.from(activity).inflate(R.layout.fragment_confirm_exit, null);

            exitDialog = new AlertDialog.Builder(activity)
                    .setView(dialogView)
                    .setCancelable(true)
                    .create();

            MaterialButton keepBtn = dialogView.findViewById(R.id.btnKeepExploring);
            MaterialButton exitBtn = dialogView.findViewById(R.id.btnExitNow);

            exitBtn.setOnClickListener(v -> finish());

            keepBtn.setOnClickListener(v -> exitDialog.dismiss());

            exitDialog.setOnDismissListener(dialog -> {
                // Cancelable is true, so Keep Exploring, back or an outside tap all come through
                // here and allow the dialog to be shown again.
                exitDialogShown = false;
            });

            if (exitDialog.getWindow() != null) {
                exitDialog.getWindow().setBackgroundDrawableResource(R.drawable.custom_alert_dialog_bg);
            }
        }

        exitDialog.show();
        exitDialogShown = true;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        starImage.clearAnimation();
        lottieView.pauseAnimation();
        lottieView.clearAnimation();


        // Removing the rotator stops the handler loop from outliving the activity; unregistering
        // the network callback ends the registration made in onCreate.
        if (messageRotator != null) { mainHandler.removeCallbacks(messageRotator); }
        if (vpnDialog != null && vpnDialog.isShowing()) { vpnDialog.dismiss(); }
        if (connectivityManager != null && networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
    }
}
