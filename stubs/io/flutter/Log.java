/* Stand-in for the Flutter engine (a host that can't be had here): the members the plugins call. */
package io.flutter;

public final class Log {
    private Log() {
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }
}
