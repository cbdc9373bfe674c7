/*
 * Sends a string body by HTTP POST with a JSON or form content type and returns the response body
 * as UTF-8 text. Both public methods go through one private post. It writes the body, picks the
 * normal or error stream by status code, reads it fully and disconnects.
 */
package com.meltetec.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Synchronous HTTP POST. The body of an error response is returned like any other, so the
 * callers can read the API's error object.
 */
public class HttpURLConnectionClient {

    public String postJSON(String url, JSONObject body) throws IOException {
        return post(url, body.toString(), "application/json; charset=utf-8");
    }

    public String post(String url, String body) throws IOException {
        return post(url, body, "application/x-www-form-urlencoded; charset=utf-8");
    }

    private String post(String url, String body, String contentType) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();

            // Status 400 and above is read from the error stream, so a 404's body comes back as
            // text instead of an exception from getInputStream.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                // An error with no body stream gives an empty string.
                return "";
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) != -1; ) {
                buffer.write(chunk, 0, n);
            }
            in.close();
            return buffer.toString("UTF-8");
        } finally {
            // disconnect runs even when writing or reading throws.
            connection.disconnect();
        }
    }
}
