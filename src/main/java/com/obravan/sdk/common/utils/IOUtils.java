/*
 * Closes an HttpURLConnection if there is one, so callers may pass null.
 */
package com.obravan.sdk.common.utils;

import java.net.HttpURLConnection;

public class IOUtils {

    public static void disconnect(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
        }
    }
}
