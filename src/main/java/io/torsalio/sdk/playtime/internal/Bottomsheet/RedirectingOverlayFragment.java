/*
 * Shows a small overlay dialog while an offer's link is resolved, then hands off to OfferWebView
 * or closes. Once the view exists, it plays an animation and loads the logo. If a VPN is active it
 * closes after a two-second toast; otherwise it sends an OFFER_CLICKED analytics event and asks
 * the server to generate a link for the offer. The returned trackingUrl is resolved by
 * TrackingLinkParser through the task handler; a well-formed result opens OfferWebView, and
 * anything else shows a toast and dismisses. Each asynchronous callback checks isAdded first, so
 * none of them acts on a detached fragment.
 */
package io.torsalio.sdk.playtime.internal.Bottomsheet;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;

import io.torsalio.sdk.R;
import io.torsalio.sdk.playtime.Config;
import io.torsalio.sdk.playtime.internal.HttpClient;
import io.torsalio.sdk.playtime.internal.utils.AsyncTaskHandler;
import io.torsalio.sdk.playtime.internal.utils.PreferenceManager;
import io.torsalio.sdk.playtime.internal.utils.TrackingLinkParser;
import io.torsalio.sdk.playtime.internal.utils.VPNDetector;

import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Config, token, offerId and logoUrl come from the four-argument constructor or are restored in
 * onCreate; the view fields are filled in onCreateView.
 */
public class RedirectingOverlayFragment extends DialogFragment {
    public Config config;

    public ImageView logoView;
    public Context context;
    public String logoUrl;
    public LottieAnimationView animationView;
    /**
     * onDestroyView cancels its pending future and shuts down its executor.
     */
    public final AsyncTaskHandler taskHandler = new AsyncTaskHandler();
    public String token;
    public String offerId;

    // The system recreates the overlay with this constructor; onCreate restores its values.
    public RedirectingOverlayFragment() {
    }

    public RedirectingOverlayFragment(Config config, String token, String offer_id, String logo_url) {
        this.config = config;
        this.logoUrl = logo_url;
        this.token = token;
        this.offerId = offer_id;
        // Arguments survive recreation by the framework while plain fields do not; config is not
        // stored here and is rebuilt in onCreate.
        Bundle arguments = new Bundle();
        arguments.putString("token", token);
        arguments.putString("offer_id", offer_id);
        arguments.putString("logo_url", logo_url);
        setArguments(arguments);
    }

    // Overload used for playtime offers; the extra argument is ignored.
    public RedirectingOverlayFragment(Config config, String token, String offer_id, String logo_url, int variant) {
        this(config, token, offer_id, logo_url);
    }


    public final void loadTrackingLink(String trackingLink) {
        // The parser call runs inside the task handler rather than inline; its result or exception
        // reaches the callback below.
        Callable<String> task = () -> TrackingLinkParser.getRedirectUrl(trackingLink);
        AsyncCallback<String> callback = new AsyncCallback<String>() {
            @Override
            public void onSuccess(String redirectedUrl) {
                // The result can arrive after the dialog has closed; without this check
                // getActivity and startActivity would run on a detached fragment.
                if (!isAdded()) return;
                // Accepts an optional http or https scheme and an optional www, then 1 to 256 host
                // characters, a dot, a 1 to 6 character suffix, and any tail; a bare word with no
                // dot fails and leads to the error toast.
                String regExp = "^(https?://)?(www\\.)?[-a-zA-Z0-9@:%._+~#=]{1,256}\\.[a-zA-Z0-9()]{1,6}\\b([-a-zA-Z0-9()@:%_+.~#?&//=]*).*$";

                Pattern pattern = Pattern.compile(regExp);
                Matcher matcher = pattern.matcher(redirectedUrl);
                if (matcher.matches()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("trackingLink", trackingLink);
                    bundle.putString("redirectedUrl", redirectedUrl);

                    // Both the original tracking link and the resolved URL are passed on, and the
                    // overlay dismisses only after the activity has been started.
                    Intent intent = new Intent(getActivity(), OfferWebView.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    dismiss();
                } else {
                    showMessageAndDismiss("Something wrong happened, Please retry later");
                }
            }

            @Override
            public void onError(Exception e) {
                if (!isAdded()) return;
                showMessageAndDismiss("Something wrong happened, Please retry later");

            }
        };
        taskHandler.execute(callback, task);
    }

    /**
     * A null or empty message skips the toast but still stops the animation and dismisses.
     */
    public final void showMessageAndDismiss(String message) {
        if (message != null && !message.isEmpty()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }

        // Stopping the animation is posted to the UI thread, so this method can be called from a
        // background callback.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                animationView.cancelAnimation();
            }
        });
        dismiss();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Config is null after the no-argument constructor; a freshly built overlay keeps the
        // values its constructor set.
        if (config == null) {
            // Recreated by the system: the config comes from the values init saved.
            SharedPreferences preferences = new PreferenceManager(requireContext()).preferences;
            // A missing preference yields null for that Config argument.
            config = new Config(requireContext().getApplicationContext(), preferences.getString("TORSALIO_APP_ID", null),
                    preferences.getString("TORSALIO_SECRET", null), preferences.getString("TORSALIO_EXTERNAL", null));
            token = arguments.getString("token");
            offerId = arguments.getString("offer_id");
            logoUrl = arguments.getString("logo_url");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A transparent window leaves only the layout's own background visible; onStart later
        // narrows the width.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            getDialog().getWindow().setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT
            );
        }
        View rootView = inflater.inflate(R.layout.fragment_redirecting_overlay, container, false);

        // This cached context is used by the toasts, by Glide and by the VPN check.
        this.context = getContext();
        logoView = rootView.findViewById(R.id.offer_logo);
        animationView = rootView.findViewById(R.id.lottie);
        return rootView;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // An unfinished resolution is cancelled with interruption, so its callback is not expected
        // once the view is gone.
        if (taskHandler.future != null && !taskHandler.future.isDone()) {
            taskHandler.future.cancel(true);
        }
        taskHandler.executor.shutdownNow();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                animationView.cancelAnimation();
            }
        });
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Set dialog width to 90% of the screen dynamically
        if (getDialog() != null && getDialog().getWindow() != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            int screenWidth = displayMetrics.widthPixels;
            // Example: a 1080 px wide screen gives (int)(1080 × 0.9) = 972 px; any fraction is
            // truncated.
            int dialogWidth = (int) (screenWidth * 0.9); // 90% of screen width
            getDialog().getWindow().setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        animationView.setAnimation(R.raw.right_arrow);
        animationView.playAnimation();

        Glide.with(context)
                .load(logoUrl)
                .into(logoView);

        // With a VPN active, no analytics event or link request is made at all.
        if (VPNDetector.isVpnActive(context)) {
            // The handler is bound to the current thread's looper, which is the main thread in
            // onViewCreated.
            Handler handler = new Handler();
            Runnable runnable = () -> {
                if (!isAdded()) return;
                Toast.makeText(context, "VPN Detected", Toast.LENGTH_SHORT).show();
                dismiss();
            };
            handler.postDelayed(runnable, 2000);
        } else {

            // A failure while building or sending the event is only logged, so the link request
            // below still runs.
            try{
                JSONObject eventDetails = new JSONObject();
                eventDetails.put("campaign_id", offerId);
                JSONObject analyticsBody = new JSONObject();
                analyticsBody.put("event_type", "OFFER_CLICKED");
                analyticsBody.put("event_details", eventDetails);

                HttpClient.sendEvent(analyticsBody, HttpClient.buildHeaders(config, token));
            }catch (Exception e){
                e.printStackTrace();
            }


            // Uri.encode keeps characters such as a slash or space in offerId from changing the
            // request path.
            HttpClient.request(config.app_id + "/offers/" + Uri.encode(offerId) +"/generate-link", 2,  HttpClient.buildHeaders(config, token), new HttpClient.Callback() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    if (!isAdded()) return;
                    try {
                        // A response without trackingUrl throws JSONException, which is caught and
                        // dismisses the overlay.
                        loadTrackingLink(jsonObject.getString("trackingUrl"));
                    }catch (Exception e){
                        dismiss();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Exception error){
                    if (!isAdded()) return;
                    dismiss();
                }
            });

        }
    }
}
