package io.torsalio.sdk.playtime.internal.Bottomsheet;

public interface AsyncCallback<T> {
    void onSuccess(T result);

    void onError(Exception e);
}
