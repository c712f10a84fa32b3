/*
 * Blocking HTTP GET that reads the whole response body into memory on the calling thread, turning
 * any failure into null.
 */
package com.synelia.guanx;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Util {

    /** GETs url and returns the response body's bytes, or null when the request fails. */
    public static byte[] httpGet(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Ten seconds to connect and ten seconds per read, so a stalled server ends in null
            // after a timeout instead of hanging.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // HttpURLConnection throws here for status 400 and above, so error responses also give
            // null, not their body.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            // Catching Exception also covers a malformed url.
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
