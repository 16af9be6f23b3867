/*
 * Two-outcome callback: success carries nothing, failure carries a message string.
 */
package io.torsalio.sdk.playtime.listener;

public interface OnInitResultListener {
    void onSuccess();

    void onFailed(String message);
}
