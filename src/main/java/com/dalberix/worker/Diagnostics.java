/*
 * Keeps a small failure log as JSON lines in app storage, rotating it to one previous file at 64
 * KiB. It also reads the current log back with a size cap and maps exceptions to user-facing
 * messages. Records hold only class names, stack frames, HTTP status and download code, never
 * exception messages.
 */
package com.dalberix.worker;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

final class Diagnostics {
    /**
     * Synchronized so rotation and appends from different threads do not interleave. Every
     * exception is swallowed, so recording a failure never throws back into the caller.
     */
    static synchronized void record(Context context, String stage, Throwable error) {
        try {
            File log = new File(context.getFilesDir(), "worker-diagnostics.jsonl");
            // Once the log exceeds 65,536 bytes, any old previous file is deleted and the current
            // one renamed. At most two generations are kept, and the append below then starts a
            // fresh file.
            if (log.length() > 64 * 1024) {
                File previous = new File(
                    context.getFilesDir(),
                    "worker-diagnostics.previous.jsonl"
                );
                if (previous.exists()) {
                    previous.delete();
                }
                log.renameTo(previous);
            }

            // Only the exception class name is stored, not getMessage(), which keeps request
            // details out of the log.
            JSONObject entry = new JSONObject()
                .put("at", System.currentTimeMillis())
                .put("stage", stage)
                .put("exception", error.getClass().getName());
            JSONArray frames = new JSONArray();
            for (StackTraceElement element : error.getStackTrace()) {
                // Caps each entry at the first 12 stack frames.
                if (frames.length() >= 12) {
                    break;
                }
                frames.put(element.toString());
            }
            entry.put("frames", frames);
            if (error.getCause() != null) {
                entry.put("cause_type", error.getCause().getClass().getName());
            }
            // Only these two exception types contribute structured codes.
            if (error instanceof Net.ApiError) {
                entry.put("http_status", ((Net.ApiError) error).status);
            }
            if (error instanceof ModelDownloader.Failure) {
                entry.put("download_code", ((ModelDownloader.Failure) error).code);
            }
            try (FileOutputStream output = new FileOutputStream(log, true)) {
                output.write(
                    (entry + "\n").getBytes(StandardCharsets.UTF_8)
                );
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads only the current file; the rotated previous file is never shown.
     */
    static String read(Context context) {
        File log = new File(context.getFilesDir(), "worker-diagnostics.jsonl");
        if (!log.exists()) {
            return "No diagnostic failures recorded. Tokens, URLs and request "
                + "contents are excluded.";
        }
        try (FileInputStream input = new FileInputStream(log);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // Stops before a chunk would push the total past 98,304 bytes. Exactly 24 full
                // 4096-byte chunks still fit, because the test is strictly greater. Output may end
                // partway through an entry.
                if (output.size() + count > 96 * 1024) {
                    break;
                }
                output.write(buffer, 0, count);
            }
            return output.toString("UTF-8");
        } catch (IOException ignored) {
            return "Diagnostic log unavailable.";
        }
    }

    /**
     * Order matters: SocketTimeoutException is a subclass of InterruptedIOException, so the
     * connectivity check must come before the interruption check. Otherwise timeouts would read as
     * cancellations.
     */
    static String message(Throwable error) {
        if (error instanceof ControllerHandshake.ProtocolException) {
            // Reuses the startup check's wording for a controller advertising no version and no
            // features.
            return StartupChecks.protocol(0, false, false, false);
        }
        if (error instanceof SSLException) {
            return "TLS verification failed. Use the approved compatible controller "
                + "certificate; do not disable verification.";
        }
        if (error instanceof Net.ApiError) {
            int status = ((Net.ApiError) error).status;
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED
                || status == HttpURLConnection.HTTP_FORBIDDEN) {
                return "Enrollment rejected. Ask the owner to verify this device's "
                    + "worker ID/token and authorization.";
            }
            if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                return "Controller route unavailable. The approved Cloud needs the "
                    + "fenced inference-worker upgrade before this device can accept jobs.";
            }
            // 409 and 422 share a message; 422 has no named constant in HttpURLConnection.
            if (status == HttpURLConnection.HTTP_CONFLICT || status == 422) {
                return "Controller protocol or lease rejected. Check compatibility "
                    + "with the fenced inference-worker contract.";
            }
            // Any other status code, for example 500, is shown as a number.
            return "Controller returned HTTP " + status + ". View sanitized diagnostics.";
        }
        if (error instanceof SocketTimeoutException
            || error instanceof ConnectException
            || error instanceof UnknownHostException) {
            return "Controller unavailable. Check its approved URL, network connection "
                + "and service status.";
        }
        if (error instanceof InterruptedException
            || error instanceof InterruptedIOException) {
            return "Operation canceled or interrupted. Your identity and completed "
                + "job records are preserved.";
        }
        // Fallback shows only the simple class name, for example IOException.
        return "Operation could not complete (" + error.getClass().getSimpleName()
            + "). View sanitized diagnostics and setup requirements.";
    }
}
