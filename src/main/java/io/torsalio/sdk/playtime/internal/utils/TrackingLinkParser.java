package io.torsalio.sdk.playtime.internal.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class TrackingLinkParser {
    private static final int MAX_REDIRECTS = 10;

    private TrackingLinkParser() {
    }

    /**
     * Follows the HTTP redirects of a tracking link and returns the last URL, the one that
     * answers without a Location. Blocks: call it off the main thread.
     */
    public static String getRedirectUrl(String link) throws IOException {
        URL url = new URL(link);
        for (int hop = 0; hop < MAX_REDIRECTS; hop++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                int code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                if (code < 300 || code >= 400 || location == null) {
                    return url.toString();
                }
                url = new URL(url, location);
            } finally {
                connection.disconnect();
            }
        }
        return url.toString();
    }
}
