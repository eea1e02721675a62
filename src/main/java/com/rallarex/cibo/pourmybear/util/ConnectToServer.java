/*
 * Sends GET or POST requests through one private call method. That method applies the server
 * override, the timeouts, an optional Authorization header and the body, then reads the whole
 * reply as UTF-8 text. The four public methods differ only in how they build the body and choose
 * its content type.
 */
package com.rallarex.cibo.pourmybear.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Plain HTTP calls for the screens' background tasks. Each returns the reply body whatever the
 * status code (error replies carry JSON that the screens read), or "" when the server can't be
 * reached. When the system property pourmybear.server is set (for example
 * http://127.0.0.1:8089), every request goes there instead of its own scheme, host and port.
 */
public class ConnectToServer {

    public String performGetCall(String requestURL, String token) {
        return call("GET", requestURL, null, null, token);
    }

    public String performPostCall(String requestURL, String jsonBody) {
        return call("POST", requestURL, jsonBody, "application/json; charset=utf-8", null);
    }

    /**
     * Builds key=value pairs joined by '&', with each part URL-encoded as UTF-8 and a null value
     * sent as empty. Pair order follows HashMap iteration, so it is not fixed. Example: key a with
     * value "1 2" becomes a=1+2.
     */
    public String performPostCallHashMap(String requestURL, HashMap<String, String> postDataParams) {
        StringBuilder body = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : postDataParams.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return call("POST", requestURL, body.toString(), "application/x-www-form-urlencoded", null);
    }

    public String performPostCallWtihToken(String requestURL, String body, String token) {
        // A body starting with '{' is sent as JSON; anything else, including "", is sent as form
        // data.
        String type = body.startsWith("{") ? "application/json; charset=utf-8" : "application/x-www-form-urlencoded";
        return call("POST", requestURL, body, type, token);
    }

    private String call(String method, String requestURL, String body, String contentType, String token) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(serverUrl(requestURL)).openConnection();
            connection.setRequestMethod(method);
            // Each limit is 15 seconds; hitting one throws an IOException, which ends up as ""
            // below.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (token != null && !token.isEmpty()) {
                // The token is sent as the whole header value, with no scheme prefix added.
                connection.setRequestProperty("Authorization", token);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            // Codes of 400 and above are read from the error stream, so a failure reply's JSON
            // still reaches the caller; that stream can be null, which gives "".
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                return "";
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) != -1; ) {
                reply.write(buffer, 0, read);
            }
            in.close();
            return reply.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            // Disconnect runs on every path, including the early returns and the exceptions.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The request URL, or its path and query on the pourmybear.server setting when that is set. */
    static String serverUrl(String requestURL) throws IOException {
        String server = System.getProperty("pourmybear.server");
        if (server == null || server.isEmpty()) {
            return requestURL;
        }
        // getFile keeps the path and query but drops the scheme, host and port. Example: with the
        // override set, a request for /api/clients/v2/login goes to that same path on the override
        // server.
        URL url = new URL(requestURL);
        return server + url.getFile();
    }
}
