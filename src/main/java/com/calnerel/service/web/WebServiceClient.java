/*
 * Sends one form-encoded POST over HttpURLConnection and returns the reply body as a string, or ""
 * on any failure.
 */
package com.calnerel.service.web;

import org.apache.http.message.BasicNameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Posts name/value pairs form-encoded to a web service and returns the reply body.
 */
public class WebServiceClient {

    /**
     * Returns "" when the call fails or the server answers with an error status.
     */
    public String request(String url, List<BasicNameValuePair> nameValuePairs, String encoding) {
        try {
            StringBuilder form = new StringBuilder();
            // Each name and value is URL-encoded with the given charset and pairs are joined by
            // '&', so ("q","a b") and ("n","1") give "q=a+b&n=1"; an empty list posts an empty
            // body.
            for (BasicNameValuePair pair : nameValuePairs) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(pair.getName(), encoding)).append('=')
                        .append(URLEncoder.encode(pair.getValue(), encoding));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + encoding);
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes(encoding));
            out.close();
            // Only 200 counts as success; any other status, including other 2xx codes, gives the
            // same "" as a thrown exception, so callers cannot tell them apart.
            if (connection.getResponseCode() != 200) {
                return "";
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // The body is copied in 4096-byte chunks until end of stream and decoded with the same
            // charset as the request.
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString(encoding);
        } catch (Exception e) {
            return "";
        }
    }
}
