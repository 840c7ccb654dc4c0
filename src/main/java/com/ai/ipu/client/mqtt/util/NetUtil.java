/*
 * Sends a form-encoded HTTP POST and returns the response body as a UTF-8 string, or null when the
 * status is anything other than 200. The form is built before the connection is opened, so an
 * encoding failure leaves no connection behind. The streams and the connection are released in the
 * finally block, whether the method returns or throws.
 */
package com.ai.ipu.client.mqtt.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * http短连接请求
 */
public class NetUtil {

    /**
     * POST the params as an application/x-www-form-urlencoded body in UTF-8.
     *
     * @return the response body on HTTP 200, null on another status
     */
    public static String requestByPost(String url, Map<String, String> params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // The separator goes only between pairs. For {a=1, b=2} the form is a=1&b=2, in
            // whatever order the map's entry set gives.
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        OutputStream out = null;
        InputStream in = null;
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            out = connection.getOutputStream();
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            // getResponseCode completes the request with the body already written and reads the
            // status. Any status but 200 returns null before the body is opened.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // n is the count actually read, so a short final read writes only its own bytes; -1
            // marks the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // in is still null here when the status check returned early.
            IOUtil.close(out, in);
            connection.disconnect();
        }
    }
}
