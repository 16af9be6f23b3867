/*
 * Stand-in for the Flutter engine (a host that can't be had here): the host's side of the
 * channels, which delivers a call on a channel name to the handler registered for it.
 */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** What Dart's invokeMethod does: hands the call to the channel's handler. */
    public void invokeMethod(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.error("no-handler", "No handler on channel " + channel, null);
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
