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

        // Channel is static, so only the first engine to attach registers a handler. Any later
        // engine returns here and gets no handler.
        if (Channel != null) return;

        Channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "flutter_adgate_media");
        Channel.setMethodCallHandler(this);
    }

    /**
     * Only an unknown method name or a non-map argument reaches the catch block. Both helpers
     * catch and log their own failures, so those calls still report true to Dart.
     */
    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        try {
            switch (call.method) {
                case "initSDK":
                    InitSdk((HashMap) call.arguments);
                    break;
                case "showOfferWall":
                    showOfferWall((HashMap) call.arguments);
                    break;
                default:
                    throw new IllegalStateException("Unexpected value: " + call.method);
            }
            result.success(true);
        } catch (Exception e) {
            Log.e("Adgate", "Error " + e);
            // The error code is the exception's hash code, which does not identify the error type.
            result.error(String.valueOf(e.hashCode()), e.getMessage(), e.getLocalizedMessage());
        }
    }

    @SuppressWarnings("rawtypes")
    private void InitSdk(HashMap args) {
        try {
            if (ActivityInstance != null) {
                // A missing key throws a null-pointer exception that the catch below only logs.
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
            } else {
                Log.e("Adgate Init", "Activity Null");
            }
        } catch (Exception ex) {
            // An exception without a message makes requireNonNull throw here, and that exception
            // propagates to onMethodCall.
            Log.e("Adgate Init", Objects.requireNonNull(ex.getMessage()));
        }
    }

    @SuppressWarnings("rawtypes")
    private void showOfferWall(HashMap args) {
        try {
            if (ActivityInstance != null)
                AdGateMedia.getInstance().showOfferWall(ActivityInstance, new AdGateMedia.OnOfferWallClosed() {
                    @Override
                    public void onOfferWallClosed() {
                        // Every close reloads the wall with this call's arguments. The
                        // showOfferWall arguments must therefore carry wallCode and userId as
                        // well.
                        InitSdk(args);
                    }
                });
            else {
                Log.e("Adgate Offerwall", "Activity Null");
            }
        } catch (Exception ex) {
            Log.e("Adgate Offerwall", Objects.requireNonNull(ex.getMessage()));
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        Channel.setMethodCallHandler(null);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // The static activity is replaced on each attach. The detach callbacks leave the previous
        // one in place.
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

    }

}
