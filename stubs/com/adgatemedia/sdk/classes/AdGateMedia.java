/*
 * Stand-in for the AdGate Media offerwall SDK (an ad service, not served): it keeps what the wall
 * was loaded with, refuses an empty wall code, and closes a shown wall at once.
 */
package com.adgatemedia.sdk.classes;

import android.app.Activity;

import java.util.HashMap;

public class AdGateMedia {
    private static AdGateMedia instance;

    private String wallCode;
    private String userId;
    private int loads;

    public interface OnOfferWallLoadSuccess {
        void onOfferWallLoadSuccess();
    }

    public interface OnOfferWallLoadFailed {
        void onOfferWallLoadFailed(String reason);
    }

    public interface OnOfferWallClosed {
        void onOfferWallClosed();
    }

    public static synchronized AdGateMedia getInstance() {
        if (instance == null) {
            instance = new AdGateMedia();
        }
        return instance;
    }

    public void setDebugMode(boolean debugMode) {
    }

    public void loadOfferWall(Activity activity, String wallCode, String userId, HashMap<String, String> subIds,
                              OnOfferWallLoadSuccess onLoaded, OnOfferWallLoadFailed onFailed) {
        if (wallCode == null || wallCode.isEmpty()) {
            onFailed.onOfferWallLoadFailed("Empty wall code");
            return;
        }
        this.wallCode = wallCode;
        this.userId = userId;
        loads++;
        onLoaded.onOfferWallLoadSuccess();
    }

    public void showOfferWall(Activity activity, OnOfferWallClosed listener) {
        listener.onOfferWallClosed();
    }

    public String getWallCode() {
        return wallCode;
    }

    public String getUserId() {
        return userId;
    }

    public int getLoads() {
        return loads;
    }
}
