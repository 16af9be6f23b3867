/*
 * Tells whether the active network carries VPN transport by asking the connectivity service for
 * that network's capabilities. A missing service, no active network or no capabilities each yield
 * false rather than an exception, and the private constructor leaves the class with just its one
 * static check.
 */
package io.torsalio.sdk.playtime.internal.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public class VPNDetector {
    private VPNDetector() {
    }

    public static boolean isVpnActive(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivityManager != null ? connectivityManager.getActiveNetwork() : null;
        NetworkCapabilities capabilities = network != null ? connectivityManager.getNetworkCapabilities(network) : null;
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }
}
