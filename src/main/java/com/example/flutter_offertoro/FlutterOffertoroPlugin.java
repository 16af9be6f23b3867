package com.example.flutter_offertoro;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.valvira.sdk.OfferWall;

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
 * FlutterOffertoroPlugin
 */
public class FlutterOffertoroPlugin extends AppCompatActivity implements FlutterPlugin, MethodCallHandler, ActivityAware {

    static Activity ActivityInstance;
    public static MethodChannel Channel;

    private static FlutterOffertoroPlugin Instance;

    public FlutterOffertoroPlugin() {
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        if (Instance == null) {
            Instance = new FlutterOffertoroPlugin();
        }

        // Channel is static and cleared on detach, so only one engine at a time has the handler.
        if (Channel != null) return;

        Channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "flutter_offertoro");
        Channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        try {
            // The show method is spelled "showOfferwall", not "showOfferWall".
            boolean done;
            switch (call.method) {
                case "initSDK":
                    done = initSDK((HashMap) call.arguments);
                    break;
                case "showOfferwall":
                    done = showOfferwall();
                    break;
                default:
                    throw new IllegalStateException("Unexpected value: " + call.method);
            }
            // Init and show failures are caught inside their helpers, which then return false.
            result.success(done);
        } catch (Exception e) {
            Log.e("Offertoro", "Error " + e);
            result.error(String.valueOf(e.hashCode()), e.getMessage(), e.getLocalizedMessage());
        }
    }

    @SuppressWarnings("rawtypes")
    private boolean initSDK(HashMap args) {
        try {
            if (ActivityInstance != null) {
                // All three keys are required. A missing one is logged and Dart receives false.
                String secret = Objects.requireNonNull(args.get("secretKey")).toString();
                String appId = Objects.requireNonNull(args.get("appId")).toString();
                String userId = Objects.requireNonNull(args.get("userId")).toString();
                // setConfig takes appId first and secret second, not the order in which the keys
                // are read.
                OfferWall.getInstance().setConfig(appId, secret, userId);
                // Success is logged at error level, so it shows among the error output.
                Log.e("Offertoro SDK", "Initialized Successfully");
                return true;
            } else {
                // This is thrown only to reach the log in the catch below.
                throw new Exception("Activity Null");
            }
        } catch (Exception ex) {
            Log.e("Offertoro SDK", String.valueOf(ex));
        }
        return false;
    }

    private boolean showOfferwall() {
        try {
            if (ActivityInstance != null) {
                OfferWall.getInstance().showOfferWall(ActivityInstance);
                Log.e("Offertoro Offerwall", "Shown Successfully");
                return true;
            } else {
                throw new Exception("Activity Null");
            }
        } catch (Exception ex) {
            Log.e("Offertoro Offerwall", String.valueOf(ex));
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
        // The static activity is replaced on attach and reattach, and cleared when it goes.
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
