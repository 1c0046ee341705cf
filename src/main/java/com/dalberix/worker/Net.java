package com.dalberix.worker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * JSON over HTTPS to the controller, authenticated with the worker token. Certificate checks are
 * the platform's and stay on.
 */
final class Net {
    private Net() {
    }

    /**
     * A status outside 2xx. Only the status is kept, never the URL, token or body.
     */
    static final class ApiError extends IOException {
        private static final long serialVersionUID = 1L;
        final int status;

        ApiError(int status) {
            super("HTTP " + status);
            this.status = status;
        }
    }

    static JSONObject post(String url, JSONObject body, String token, int timeoutMs) throws Exception {
        return request(url, body, token, timeoutMs);
    }

    /**
     * GETs when body is null, otherwise POSTs it. An empty reply reads as an empty object.
     */
    static JSONObject request(String url, JSONObject body, String token, int timeoutMs) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(Policy.https(url)).openConnection();
        try {
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setUseCaches(false);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "DalberixInferenceWorker/0.1.2");
            if (body != null) {
                byte[] raw = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(raw.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(raw);
                }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new ApiError(status);
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream reply = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    reply.write(buffer, 0, count);
                }
                String text = reply.toString("UTF-8").trim();
                return text.isEmpty() ? new JSONObject() : new JSONObject(text);
            }
        } finally {
            connection.disconnect();
        }
    }
}
