package com.dalberix.worker;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * What the worker still needs before it can start, and the status line shown on the screen, read
 * from the app's own stored state.
 */
final class Setup {
    private Setup() {
    }

    /**
     * Null when an identity is stored, else the sentence saying what to enter.
     */
    static String identity(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("identity", Context.MODE_PRIVATE);
        return StartupChecks.identity(prefs.getString("endpoint", ""), prefs.getString("worker_id", ""),
            prefs.contains("token"));
    }

    /**
     * Null when a verified, benchmarked model is installed, else the sentence saying what to do.
     */
    static String model(Context context) {
        ModelStore store = new ModelStore(context);
        JSONObject metadata;
        try {
            metadata = store.metadata();
        } catch (Exception missing) {
            return "Download and verify the approved model first.";
        }
        if (!store.weights().isFile()) {
            return "The installed model's weights are missing. Remove the model and download it again.";
        }
        if (!metadata.optBoolean("engine_verified")) {
            return "Run a successful local benchmark before starting the worker.";
        }
        return null;
    }

    /**
     * Identity without the token, the installed model, whether the worker runs and the last status
     * that WorkerService wrote.
     */
    static String status(Context context) {
        SharedPreferences identity = context.getSharedPreferences("identity", Context.MODE_PRIVATE);
        SharedPreferences worker = context.getSharedPreferences("worker", Context.MODE_PRIVATE);
        StringBuilder out = new StringBuilder("Controller: ")
            .append(identity.getString("endpoint", "not set"))
            .append("\nWorker ID: ").append(identity.getString("worker_id", "not set"))
            .append("\nToken: ").append(identity.contains("token") ? "stored" : "not stored")
            .append("\nModel: ");
        try {
            JSONObject model = new ModelStore(context).metadata();
            out.append(model.optString("id")).append(" (").append(model.optLong("bytes")).append(" bytes), ")
                .append(model.optBoolean("engine_verified") ? "benchmarked" : "not benchmarked");
        } catch (Exception missing) {
            out.append("none installed");
        }
        out.append("\nWorker: ").append(WorkerService.running ? "running" : "stopped");
        String last = worker.getString("status", null);
        if (last != null) {
            out.append("\nLast worker status: ").append(last).append(" (")
                .append(DateFormat.getDateTimeInstance().format(new Date(worker.getLong("status_at", 0L))))
                .append(')');
        }
        return out.toString();
    }
}
