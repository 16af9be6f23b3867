package io.torsalio.sdk.playtime;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import io.torsalio.sdk.playtime.internal.HttpClient;
import io.torsalio.sdk.playtime.listener.OnInitResultListener;
import io.torsalio.sdk.playtime.listener.RewardListener;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.BooleanSupplier;

import offerwall.OfferwallApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs each test against a fresh stand-in API server, with the SDK as in a new process and
 * WorkManager set up as the app's startup provider would.
 */
public abstract class ServerTestBase {
    protected OfferwallApiServer server;
    protected Application context;
    protected final List<String> failures = new ArrayList<>();
    protected final List<Reward> rewards = new ArrayList<>();
    protected boolean initialized;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        serve(OfferwallApiServer.DATA_FILE);
        restartSdk();
    }

    /** Starts a stand-in server on the given data file and points the SDK at it. */
    protected void serve(String dataFile) throws Exception {
        server = new OfferwallApiServer(0, dataFile);
        server.start();
        System.setProperty("torsalio.api.url", server.baseUrl());
    }

    @After
    public void stopServer() throws Exception {
        restartSdk();
        server.stop();
    }

    /** Clears TorsaLio's static state, as a new process of the app would have it. */
    protected static void restartSdk() throws Exception {
        for (Field field : TorsaLio.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);
            if (field.get(null) instanceof ScheduledExecutorService) {
                ((ScheduledExecutorService) field.get(null)).shutdownNow();
            }
            field.set(null, field.getType() == boolean.class ? false : null);
        }
    }

    protected Config config(String secret) {
        return new Config(context, "demo-app", secret, "user-1");
    }

    protected void init(Config config) {
        TorsaLio.init(config, new OnInitResultListener() {
            @Override
            public void onSuccess() {
                initialized = true;
            }

            @Override
            public void onFailed(String message) {
                failures.add(message);
            }
        }, (RewardListener) rewards::add);
    }

    protected void initAndWait() {
        init(config("demo-secret"));
        waitUntil(() -> initialized);
    }

    protected String token() {
        return TorsaLio.getOfferwallData().token;
    }

    /** Calls the server as the user's device would, with this SDK's headers. */
    protected JSONObject call(String path, int method, JSONObject body) throws Exception {
        Map<String, String> headers = HttpClient.buildHeaders(TorsaLio.getConfig(), token());
        return HttpClient.requestSync(path, method, headers, body);
    }

    protected boolean serverLogged(String text) {
        synchronized (server.log()) {
            return server.log().stream().anyMatch(line -> line.contains(text));
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
