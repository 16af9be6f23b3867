/* Stand-in for the Flutter engine (a host that can't be had here): the members the plugins call. */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/** What the host hands an ActivityAware plugin: the activity the engine runs in. */
public class ActivityPluginBinding {
    private final Activity activity;

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
