package io.torsalio.sdk.playtime;

import android.content.Context;

/**
 * What the host app hands to TorsaLio.init: its context and the credentials of its offerwall.
 */
public class Config {
    public final Context context;
    public final String app_id;
    public final String secret_key;
    public final String external_id;

    public Config(Context context, String app_id, String secret_key, String external_id) {
        this.context = context;
        this.app_id = app_id;
        this.secret_key = secret_key;
        this.external_id = external_id;
    }
}
