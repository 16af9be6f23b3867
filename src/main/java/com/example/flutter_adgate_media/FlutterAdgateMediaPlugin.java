package com.example.flutter_adgate_media;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.adgatemedia.sdk.classes.AdGateMedia;

import io.flutter.Log;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.HashMap;
import java.util.Objects;

/**
 * FlutterAdgateMediaPlugin
 */
public class FlutterAdgateMediaPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware {

    static Activity ActivityInstance;
    public static MethodChannel Channel;

    private static FlutterAdgateMediaPlugin Instance;

    public FlutterAdgateMediaPlugin() {
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        if (Instance == null) {
            Instance = new FlutterAdgateMediaPlugin();
        }

        // Channel is static and cleared on detach, so only one engine at a time has the handler.
        if (Channel != null) return;

        Channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "flutter_adgate_media");
        Channel.setMethodCallHandler(this);
    }

    /**
     * Only an unknown method name or a non-map argument reaches the catch block. Both helpers
     * catch and log their own failures and return false for them, which is what Dart receives.
     */
    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        try {
            boolean done;
            switch (call.method) {
                case "initSDK":
                    done = initSdk((HashMap) call.arguments);
                    break;
                case "showOfferWall":
                    done = showOfferWall((HashMap) call.arguments);
                    break;
                default:
                    throw new IllegalStateException("Unexpected value: " + call.method);
            }
            result.success(done);
        } catch (Exception e) {
            Log.e("Adgate", "Error " + e);
            // The error code is the exception's hash code, which does not identify the error type.
            result.error(String.valueOf(e.hashCode()), e.getMessage(), e.getLocalizedMessage());
        }
    }

    @SuppressWarnings("rawtypes")
    private boolean initSdk(HashMap args) {
        try {
            if (ActivityInstance != null) {
                // A missing key throws a null-pointer exception that the catch below logs.
                String wallCode = Objects.requireNonNull(args.get("wallCode")).toString();
                String userId = Objects.requireNonNull(args.get("userId")).toString();
                AdGateMedia inst = AdGateMedia.getInstance();
                inst.setDebugMode(true);
                // Success is ignored and a failed load is only logged, so Dart never learns the
                // load outcome.
                inst.loadOfferWall(ActivityInstance, wallCode, userId, null, () -> {
                }, (error) -> {
                    Log.e("Adgate Init Failed", error);
                });
                return true;
            } else {
                Log.e("Adgate Init", "Activity Null");
            }
        } catch (Exception ex) {
            Log.e("Adgate Init", String.valueOf(ex));
        }
        return false;
    }

    @SuppressWarnings("rawtypes")
    private boolean showOfferWall(HashMap args) {
        try {
            if (ActivityInstance != null) {
                AdGateMedia.getInstance().showOfferWall(ActivityInstance, new AdGateMedia.OnOfferWallClosed() {
                    @Override
                    public void onOfferWallClosed() {
                        // Every close reloads the wall with this call's arguments. The
                        // showOfferWall arguments must therefore carry wallCode and userId as
                        // well; without them the reload is only logged.
                        initSdk(args);
                    }
                });
                return true;
            } else {
                Log.e("Adgate Offerwall", "Activity Null");
            }
        } catch (Exception ex) {
            Log.e("Adgate Offerwall", String.valueOf(ex));
        }
        return false;
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        Channel.setMethodCallHandler(null);
        Channel = null;
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // The static activity is replaced on each attach and cleared when the activity goes.
        ActivityInstance = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        ActivityInstance = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        ActivityInstance = null;
    }

}
