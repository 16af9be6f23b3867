package com.valvira.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * The wall's entry point: keeps the app's credentials and opens the wall's screen.
 */
public class OfferWall {
    static final String WALL_URL = "https://wall.valvira.example/offerwall";

    private static OfferWall instance;

    private String appId;
    private String secretKey;
    private String userId;

    private OfferWall() {
    }

    public static synchronized OfferWall getInstance() {
        if (instance == null) {
            instance = new OfferWall();
        }
        return instance;
    }

    public void setConfig(String appId, String secretKey, String userId) {
        this.appId = appId;
        this.secretKey = secretKey;
        this.userId = userId;
    }

    public void showOfferWall(Activity activity) {
        activity.startActivity(new Intent(activity, OfferWallActivity.class));
    }

    String wallUrl() {
        return Uri.parse(WALL_URL).buildUpon()
                .appendQueryParameter("app_id", appId)
                .appendQueryParameter("user_id", userId)
                .appendQueryParameter("secret_key", secretKey)
                .build().toString();
    }
}
