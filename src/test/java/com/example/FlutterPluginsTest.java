/*
 * Robolectric tests that drive two Flutter offer-wall plugins only through method-channel calls,
 * as Dart would. Each test attaches a plugin to one messenger and an activity, then sends initSDK,
 * a show call and an unknown method. It checks the SDK state or the started screen, along with the
 * channel answers collected in call order. Both tests then swap the plugin for a fresh one on a
 * new messenger and check that calls there still work after the old plugin has detached.
 */
package com.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.adgatemedia.sdk.classes.AdGateMedia;
import com.example.flutter_adgate_media.FlutterAdgateMediaPlugin;
import com.example.flutter_offertoro.FlutterOffertoroPlugin;
import com.valvira.sdk.OfferWallActivity;
import com.valvira.sdk.R;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The engine stand-in does the host's part: it attaches each plugin, hands it an activity and
 * delivers Dart's calls on the plugin's channel.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterPluginsTest {
    /**
     * Messenger of the first engine; every plugin in a test starts on it, and newEngine detaches
     * the old plugin from it.
     */
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final List<Object> answers = new ArrayList<>();
    /**
     * Shared result sink: each success value and each error message lands in answers in call
     * order, so answers.get(n) is the answer to the n-th call, counted from zero.
     */
    private final MethodChannel.Result result = new MethodChannel.Result() {
        @Override
        public void success(Object value) {
            answers.add(value);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answers.add("error: " + errorMessage);
        }
    };

    /**
     * Pairs up alternating keys and values, so arguments("a", "1", "b", "2") gives {a=1, b=2}; an
     * odd count throws on the last key's missing value.
     */
    private static HashMap<String, Object> arguments(String... keysAndValues) {
        HashMap<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return arguments;
    }

    /** Detaches a plugin from its engine and attaches a new plugin to a new engine, as the host does. */
    private <P extends FlutterPlugin & ActivityAware> BinaryMessenger newEngine(FlutterPlugin old, P plugin, Activity activity) {
        // Order follows the host: the old plugin leaves the first messenger, then the new one is
        // bound to a fresh messenger and only after that to the same activity.
        old.onDetachedFromEngine(new FlutterPluginBinding(messenger));
        BinaryMessenger engine = new BinaryMessenger();
        plugin.onAttachedToEngine(new FlutterPluginBinding(engine));
        plugin.onAttachedToActivity(new ActivityPluginBinding(activity));
        return engine;
    }

    @Test
    public void adgateLoadsTheWallShowsItAndReloadsItOnClose() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlutterAdgateMediaPlugin plugin = new FlutterAdgateMediaPlugin();
        plugin.onAttachedToEngine(new FlutterPluginBinding(messenger));
        plugin.onAttachedToActivity(new ActivityPluginBinding(activity));

        HashMap<String, Object> wall = arguments("wallCode", "wall-7", "userId", "user-1");
        messenger.invokeMethod("flutter_adgate_media", new MethodCall("initSDK", wall), result);
        assertEquals("wall-7", AdGateMedia.getInstance().getWallCode());
        assertEquals("user-1", AdGateMedia.getInstance().getUserId());
        // Baseline taken now so the check below counts only the show call's load, whatever count
        // the singleton already holds.
        int loads = AdGateMedia.getInstance().getLoads();

        messenger.invokeMethod("flutter_adgate_media", new MethodCall("showOfferWall", wall), result);
        assertEquals(loads + 1, AdGateMedia.getInstance().getLoads());

        messenger.invokeMethod("flutter_adgate_media", new MethodCall("openSettings", null), result);
        // Answers 0 and 1 are the true values from initSDK and showOfferWall; the unknown method
        // is answered through error with "Unexpected value: " plus its name.
        assertEquals(true, answers.get(0));
        assertEquals(true, answers.get(1));
        assertEquals("error: Unexpected value: openSettings", answers.get(2));

        // The wall closes at once, and its reload without a wall code is only logged.
        messenger.invokeMethod("flutter_adgate_media", new MethodCall("showOfferWall", arguments("userId", "user-1")), result);
        // Fourth answer: showing without a wallCode still answers true.
        assertEquals(true, answers.get(3));

        FlutterAdgateMediaPlugin next = new FlutterAdgateMediaPlugin();
        BinaryMessenger engine = newEngine(plugin, next, activity);
        // initSDK on the new messenger reaches the new plugin and replaces the singleton's wall
        // code with wall-8.
        engine.invokeMethod("flutter_adgate_media", new MethodCall("initSDK", arguments("wallCode", "wall-8", "userId", "user-2")), result);
        assertEquals("wall-8", AdGateMedia.getInstance().getWallCode());
        next.onDetachedFromEngine(new FlutterPluginBinding(engine));
    }

    @Test
    public void offertoroOpensTheWallScreenWithTheConfiguredValues() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlutterOffertoroPlugin plugin = new FlutterOffertoroPlugin();
        plugin.onAttachedToEngine(new FlutterPluginBinding(messenger));
        plugin.onAttachedToActivity(new ActivityPluginBinding(activity));

        messenger.invokeMethod("flutter_offertoro",
                new MethodCall("initSDK", arguments("secretKey", "s3cret", "appId", "app-9", "userId", "user-1")), result);
        // A show call with null arguments still answers true; the URL checks below show that it
        // used the values initSDK set just before.
        messenger.invokeMethod("flutter_offertoro", new MethodCall("showOfferwall", null), result);
        messenger.invokeMethod("flutter_offertoro", new MethodCall("somethingElse", null), result);
        assertEquals(List.of(true, true, "error: Unexpected value: somethingElse"), answers);

        // The show call starts the wall screen on the attached activity; the test builds that
        // screen from the captured intent to read what its WebView loaded.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(OfferWallActivity.class.getName(), started.getComponent().getClassName());
        OfferWallActivity screen = Robolectric.buildActivity(OfferWallActivity.class, started).setup().get();
        WebView webView = screen.findViewById(R.id.ot_web_view);
        Uri loaded = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        assertEquals("app-9", loaded.getQueryParameter("app_id"));
        assertEquals("user-1", loaded.getQueryParameter("user_id"));
        assertEquals("s3cret", loaded.getQueryParameter("secret_key"));
        assertTrue(loaded.toString().startsWith("https://"));

        FlutterOffertoroPlugin next = new FlutterOffertoroPlugin();
        BinaryMessenger engine = newEngine(plugin, next, activity);
        engine.invokeMethod("flutter_offertoro", new MethodCall("showOfferwall", null), result);
        // Answer index 3: the fresh plugin shows the wall without an initSDK call of its own.
        assertEquals(true, answers.get(3));
        next.onDetachedFromEngine(new FlutterPluginBinding(engine));
    }
}
