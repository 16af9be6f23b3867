/*
 * Robolectric tests of the SDK's screens after init against the test server. They cover the
 * agreement screen and the offer-wall WebViewActivity with its link, error and retry, file
 * chooser, back-press exit dialog and VPN dialog. They also cover the JavaScript bridge named
 * AndroidBridge and the overlay that turns an offer into a tracking link and opens OfferWebView.
 * Screens are built with Robolectric's activity controller and inspected through shadows, shown
 * dialogs and public fields such as webView and errorView.
 */
package io.torsalio.sdk.playtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Process;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import io.torsalio.sdk.R;
import io.torsalio.sdk.playtime.internal.Activity.AgreementActivity;
import io.torsalio.sdk.playtime.internal.Activity.WebViewActivity;
import io.torsalio.sdk.playtime.internal.Bottomsheet.OfferWebView;
import io.torsalio.sdk.playtime.internal.utils.PreferenceManager;
import io.torsalio.sdk.playtime.listener.WebAppInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends ServerTestBase {

    @Test
    public void agreementLinksThePolicyAndTermsAndAgreeOpensTheWall() {
        initAndWait();
        AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class).setup().get();
        Spanned text = (Spanned) ((TextView) agreement.findViewById(R.id.agreement_text)).getText();
        // Spans are read in text order: the first links the privacy policy, the second the terms.
        URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
        assertEquals("https://torsalio.example/privacy", links[0].getURL());
        assertEquals("https://torsalio.example/terms", links[1].getURL());

        // Agree stores AGREEMENT_STATE as true, starts the wall and finishes the agreement screen.
        agreement.findViewById(R.id.agree).performClick();
        assertTrue(new PreferenceManager(context).preferences.getBoolean("AGREEMENT_STATE", false));
        assertEquals(WebViewActivity.class.getName(), shadowOf(agreement).getNextStartedActivity().getComponent().getClassName());
        assertTrue(agreement.isFinishing());

        AgreementActivity declined = Robolectric.buildActivity(AgreementActivity.class).setup().get();
        // A new agreement screen closes on exit as well.
        declined.findViewById(R.id.exit).performClick();
        assertTrue(declined.isFinishing());
    }

    @Test
    public void theWallLoadsItsLinkWithTheInitValuesAndBackAsksBeforeLeaving() {
        initAndWait();
        WebViewActivity wall = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        // Every query value comes from the init done by initAndWait: token, colour, currency,
        // offer-wall id, external user id and SDK version.
        Uri loaded = Uri.parse(shadowOf(wall.webView).getLastLoadedUrl());
        assertEquals("playweb.offerwall.example", loaded.getHost());
        assertEquals("/featured", loaded.getPath());
        assertEquals(token(), loaded.getQueryParameter("token"));
        assertEquals("#6C3CE1", loaded.getQueryParameter("primary-color"));
        assertEquals("Coins", loaded.getQueryParameter("currency-name"));
        assertEquals("https://torsalio.example/coin.png", loaded.getQueryParameter("currency-icon"));
        assertEquals("demo-app", loaded.getQueryParameter("offerwall-id"));
        assertEquals("user-1", loaded.getQueryParameter("external-id"));
        assertEquals("1.0.12", loaded.getQueryParameter("sdk-version"));

        WebViewClient client = shadowOf(wall.webView).getWebViewClient();
        // A connect error shows the error view; retry reloads the very same URL and hides the view
        // again.
        client.onReceivedError(wall.webView, WebViewClient.ERROR_CONNECT, "offline", loaded.toString());
        assertEquals(View.VISIBLE, wall.errorView.getVisibility());
        wall.findViewById(R.id.retryLayout).performClick();
        assertEquals(loaded.toString(), shadowOf(wall.webView).getLastLoadedUrl());
        assertEquals(View.GONE, wall.errorView.getVisibility());
        // After the page finishes, the WebView must be the last visible child apart from the
        // loading overlay, while the overlay itself stays the frame's last child.
        client.onPageFinished(wall.webView, "https://playweb.offerwall.example/featured");
        ViewGroup frame = (ViewGroup) wall.webView.getParent();
        View drawnOnTop = null;
        for (int i = 0; i < frame.getChildCount(); i++) {
            View child = frame.getChildAt(i);
            if (child != wall.loadingOverlay && child.getVisibility() == View.VISIBLE) {
                drawnOnTop = child;
            }
        }
        assertSame(wall.webView, drawnOnTop);
        assertSame(wall.loadingOverlay, frame.getChildAt(frame.getChildCount() - 1));

        // A cancelled file picker answers the page with no file.
        Uri[][] picked = {new Uri[0]};
        // picked starts non-null, so the null read later shows that the callback ran and was
        // passed null, rather than never being called.
        shadowOf(wall.webView).getWebChromeClient().onShowFileChooser(wall.webView, value -> picked[0] = value,
                new WebChromeClient.FileChooserParams() {
                    public int getMode() { return MODE_OPEN; }
                    public String[] getAcceptTypes() { return new String[0]; }
                    public boolean isCaptureEnabled() { return false; }
                    public CharSequence getTitle() { return null; }
                    public String getFilenameHint() { return null; }
                    public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
                });
        // The chooser's intent is answered with RESULT_CANCELED and no data, as a dismissed picker
        // would answer it.
        shadowOf(wall).receiveResult(shadowOf(wall).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(picked[0]);

        // Back does not leave directly: it opens the exit dialog, and that dialog's exit button
        // finishes the wall.
        wall.getOnBackPressedDispatcher().onBackPressed();
        Dialog exitDialog = ShadowDialog.getLatestDialog();
        assertTrue(exitDialog.isShowing());
        exitDialog.findViewById(R.id.btnExitNow).performClick();
        assertTrue(wall.isFinishing());
    }

    @Test
    public void anActiveVpnShowsTheVpnDialog() {
        initAndWait();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network gets capabilities with VPN transport, which is the check
        // VPNDetector.isVpnActive makes, and the wall shows its VPN dialog on creation.
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), vpn);

        WebViewActivity wall = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        assertNotNull(wall.vpnDialog);
        assertTrue(wall.vpnDialog.isShowing());
    }

    @Test
    public void theBridgeAnswersThePage() {
        initAndWait();
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class).setup();
        WebViewActivity wall = controller.get();
        WebAppInterface bridge = (WebAppInterface) shadowOf(wall.webView).getJavascriptInterface("AndroidBridge");

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.puzzle";
        shadowOf(context.getPackageManager()).installPackage(installed);
        // Presence is looked up by package name in the package manager, so only the installed
        // package gives true.
        assertTrue(bridge.isAppInstalled("com.example.puzzle"));
        assertFalse(bridge.isAppInstalled("com.example.unknown"));

        int statusBar = wall.getWindow().getStatusBarColor();
        // An unparsable status colour leaves the bar as it was; a valid pair sets the bar from the
        // first argument, 0x112233 here.
        bridge.setThemeColor("not-a-colour", "#000000");
        waitUntil(() -> true);
        assertEquals(statusBar, wall.getWindow().getStatusBarColor());
        bridge.setThemeColor("#112233", "#445566");
        waitUntil(() -> true);
        assertEquals(Color.parseColor("#112233"), wall.getWindow().getStatusBarColor());

        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // With usage access ignored, redirecting to a playtime offer shows a dialog and opens no
        // OfferView fragment.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_IGNORED);
        bridge.redirectToPlaytime("103", "https://torsalio.example/racer.png");
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertNull(wall.getSupportFragmentManager().findFragmentByTag("OfferView"));
    }

    @Test
    public void theOverlayResolvesTheTrackingLinkAndOpensTheOffer() {
        initAndWait();
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class).setup();
        WebViewActivity wall = controller.get();
        WebAppInterface bridge = (WebAppInterface) shadowOf(wall.webView).getJavascriptInterface("AndroidBridge");

        // On the server, offer 101 resolves to a track/ link that redirects to the store page;
        // OfferWebView receives both URLs, and the click is logged.
        bridge.redirectToOffer("Puzzle", "101", "https://torsalio.example/puzzle.png");
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(wall).getNextStartedActivity()) != null);
        assertEquals(OfferWebView.class.getName(), started[0].getComponent().getClassName());
        assertTrue(started[0].getStringExtra("trackingLink").startsWith(server.baseUrl() + "track/"));
        assertEquals(server.baseUrl() + "store/com.example.puzzle", started[0].getStringExtra("redirectedUrl"));
        assertTrue(serverLogged("OFFER_CLICKED"));

        OfferWebView offer = Robolectric.buildActivity(OfferWebView.class, started[0]).setup().get();
        // The offer screen loads the final store URL, not the tracking link.
        assertEquals(server.baseUrl() + "store/com.example.puzzle", shadowOf(offer.webView).getLastLoadedUrl());

        // Unknown offer 999: after the server is asked for its link, the overlay goes away and no
        // screen starts.
        bridge.redirectToOffer("Unknown", "999", "https://torsalio.example/unknown.png");
        waitUntil(() -> serverLogged("offers/999/generate-link"));
        waitUntil(() -> {
            Fragment overlay = wall.getSupportFragmentManager().findFragmentByTag("OfferView");
            return overlay == null || !overlay.isAdded();
        });
        assertNull(shadowOf(wall).getNextStartedActivity());

        // The device turns while the overlay shows: the system recreates it, and it still opens the offer.
        bridge.redirectToOffer("Quiz", "102", "https://torsalio.example/quiz.png");
        // Runs the pending transaction so the overlay fragment exists before recreate; the
        // recreated activity gets the fragment back, and it still opens the quiz's store URL.
        wall.getSupportFragmentManager().executePendingTransactions();
        WebViewActivity turned = controller.recreate().get();
        waitUntil(() -> (started[0] = shadowOf(turned).getNextStartedActivity()) != null);
        assertEquals(server.baseUrl() + "store/com.example.quiz", started[0].getStringExtra("redirectedUrl"));
    }
}
