package io.torsalio.sdk.playtime.internal.utils;

import android.os.Handler;
import android.os.Looper;

import io.torsalio.sdk.playtime.internal.Bottomsheet.AsyncCallback;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs a task on its own thread and hands the result or the error to the callback on the main
 * thread.
 */
public class AsyncTaskHandler {
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public Future<?> future;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public <T> void execute(AsyncCallback<T> callback, Callable<T> task) {
        future = executor.submit(() -> {
            try {
                T result = task.call();
                mainHandler.post(() -> callback.onSuccess(result));
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(e));
            }
        });
    }
}
