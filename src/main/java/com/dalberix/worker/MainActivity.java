/*
 * Builds a single-screen control panel in code and sends long operations to one background thread.
 * Most button handlers pass a Checked action to run(). run() refuses to start while another task,
 * a download confirmation, an active model download or the worker service is in progress. It
 * records the queued task in active, so the busy flag is cleared only by the task it belongs to.
 * Downloads go through ModelDownloads, and the activity listens for their updates only between
 * onStart and onStop. Endpoint and worker ID persist in the "identity" preferences, while the
 * model fields survive recreation through the instance state bundle.
 */
package com.dalberix.worker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalberix.support.worker.DeviceProfiler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * A single thread means queued actions run one at a time, in the order they were submitted.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    private NativeEngine engine;
    private TextView output;
    private TextView downloadStatus;
    private ProgressBar downloadProgress;
    private Button downloadButton;
    private EditText endpoint, workerId, token, modelId, url, sha, size;
    private LinearLayout form;
    /**
     * Volatile because the task's finally block writes it on the worker thread, while button
     * handlers read it on the UI thread.
     */
    private volatile boolean busy = false;
    /**
     * Holds the most recent task from run(). Tasks compare against it by identity, so an older
     * task that finishes late cannot clear busy on behalf of a newer one.
     */
    private volatile Future<?> active;
    /**
     * True from a valid download tap until the confirmation dialog closes. It blocks run() and a
     * second download tap during that window.
     */
    private boolean downloadConfirmation;
    /**
     * Updates may arrive on any thread, so each one is posted to the UI thread first. The lambda
     * is kept in a field so that observe and detach receive the same instance.
     */
    private final Consumer<ModelDownloader.Update> downloadObserver = state -> runOnUiThread(() -> renderDownload(state));

    private void renderDownload(ModelDownloader.Update state) {
        // Returns early if onCreate has not built the views yet. It also drops any update that is
        // not ModelDownloads.latest() by identity, so a delayed post cannot overwrite newer
        // progress.
        if (downloadStatus == null || state != ModelDownloads.latest()) return;
        downloadStatus.setText(state.text());
        downloadProgress.setProgress(state.percent());
        // During STARTING and VERIFYING the bar animates instead of showing the percent.
        downloadProgress.setIndeterminate(state.state == ModelDownloader.State.STARTING
            || state.state == ModelDownloader.State.VERIFYING);
        // The button stays disabled while a download runs or a confirmation dialog is open.
        downloadButton.setEnabled(!ModelDownloads.active() && !downloadConfirmation);
        // The screen is kept on only while a download is active. The flag is cleared on the first
        // update that finds no active download.
        if (ModelDownloads.active()) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void downloadNotice(String message) {
        downloadStatus.setText(message);
        // Announcing the message makes screen readers speak it immediately, in addition to the
        // polite live region set on this view.
        downloadStatus.announceForAccessibility(message);
    }

    /**
     * Can be called from the worker thread, because the text change is posted to the UI thread.
     */
    private void show(String text) { runOnUiThread(() -> output.setText(text)); }

    /**
     * Appends to form in call order, so the screen layout follows the order of calls in onCreate.
     * form must already exist when this is called.
     */
    private EditText field(String hint, String value, boolean secret) {
        EditText input = new EditText(this);
        input.setHint(hint); input.setText(value);
        if (secret) input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        form.addView(input); return input;
    }

    private void button(String title, Runnable action) {
        Button view = new Button(this); view.setText(title); form.addView(view);
        view.setOnClickListener(v -> action.run());
    }

    /**
     * The guard and the busy assignment run on the calling thread. For example, a second tap while
     * a benchmark runs shows the message, and nothing is queued.
     */
    private void run(Checked action) {
        if (busy || downloadConfirmation || ModelDownloads.active() || WorkerService.running) {
            show("Stop the worker and wait for the current operation before changing models or benchmarking."); return;
        }
        // Set before queuing, so a tap that arrives before the task starts is already rejected.
        busy = true;
        // Releases the busy flag once the task ends, or when it is cancelled before it ever started.
        FutureTask<Void> task = new FutureTask<Void>(() -> {
            // Failures are recorded and shown here, because nothing ever calls get() on this
            // Future.
            try { action.run(); } catch (Exception error) {
                Diagnostics.record(MainActivity.this, "user_operation", error);
                show(Diagnostics.message(error));
            }
            return null;
        }) {
            // Distinguishes a task that actually ran from one that was cancelled while still
            // queued.
            private volatile boolean started;
            @Override public void run() {
                started = true;
                try { super.run(); } finally {
                    // Releases busy only if no newer task has replaced active in the meantime.
                    if (active == this) busy = false;
                }
            }
            @Override protected void done() {
                // done() also fires on cancellation. If the task was cancelled before run() ever
                // executed, this is the only place that releases busy.
                if (!started && active == this) busy = false;
            }
        };
        // Published before execute, so the task's own identity check finds itself.
        active = task;
        work.execute(task);
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Lives for the whole activity. It is closed after each benchmark, by the stop button and
        // in onDestroy.
        engine = new NativeEngine(this);
        ScrollView scroll = new ScrollView(this);
        form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL); form.setPadding(24, 24, 24, 24);
        scroll.addView(form); setContentView(scroll);
        TextView title = new TextView(this); title.setText("Dalberix Inference Worker 0.1.2 — visible, resumable model download\nLocal CPU execution. ARM64 backend. GPU/NPU and tool use unverified. No remote model substitution."); form.addView(title);
        output = new TextView(this); output.setTextIsSelectable(true); form.addView(output);
        output.setText(Setup.status(this));

        button("Refresh device profile and worker status", () -> {
            // Runs directly on the UI thread rather than through run(), so it works even while
            // busy is set.
            try { show(DeviceProfiler.collect(this).toString(2) + "\n" + Setup.status(this)); } catch (Exception error) {
                Diagnostics.record(this, "profile", error); show(Diagnostics.message(error));
            }
        });
        button("Show sanitized diagnostics", () -> show(Diagnostics.read(this)));

        // Private preferences hold the endpoint and worker ID. The token goes through Vault
        // instead.
        SharedPreferences prefs = getSharedPreferences("identity", MODE_PRIVATE);
        endpoint = field("Approved HTTPS controller URL", prefs.getString("endpoint", ""), false);
        workerId = field("Enrolled worker ID", prefs.getString("worker_id", ""), false);
        // Always starts empty. Saving with it blank keeps the stored token, which is why the check
        // below also accepts an existing "token" preference.
        token = field("Device worker token (blank retains stored token)", "", true);
        button("Save device identity", () -> {
            String e = endpoint.getText().toString().trim(); String id = workerId.getText().toString().trim();
            String t = token.getText().toString().trim();
            // The third argument is true when a new token was typed or a stored one already
            // exists.
            String issue = StartupChecks.identity(e, id, !t.isEmpty() || prefs.contains("token"));
            if (issue != null) { show(issue); return; }
            run(() -> {
                Vault.save(this, t);
                // Reads the token back straight after saving. If that read throws, the preferences
                // below are never written.
                Vault.read(this);
                boolean persisted = prefs.edit().putString("endpoint", e.replaceAll("/+$", ""))
                    .putString("worker_id", id).commit();
                if (!persisted) throw new IOException("Identity settings could not be persisted");
                // The typed token is cleared only after every step above has succeeded.
                runOnUiThread(() -> token.setText(""));
                show("Identity saved. " + Setup.status(this));
            });
        });
        button("Controller and enrollment help", () -> show("Existing approved Cloud: https://203.0.113.10\nThe owner's Master account provisions a phone worker and receives its individual worker ID/token. Never enter an account/admin token here. The current Cloud requires a fenced inference-worker/benchmark upgrade before jobs are supported. Local model download and benchmark can be tested independently. No enrollment credentials are bundled."));
        button("Check authenticated controller compatibility", () -> {
            String issue = Setup.identity(this);
            if (issue != null) { show(issue); return; }
            run(() -> {
                String e = prefs.getString("endpoint", "");
                String id = prefs.getString("worker_id", "");
                // Uses the saved preference values, not the form fields, so unsaved edits are
                // ignored.
                ControllerHandshake.verify(e, Vault.read(this), id);
                show("Authenticated fenced worker protocol v1 confirmed. " + Setup.status(this));
            });
        });

        modelId = field("Approved model ID", "", false);
        url = field("HTTPS GGUF URL (HTTPS redirects only)", "", false);
        sha = field("Pinned SHA-256", "", false);
        size = field("Exact model size in bytes", "", false); size.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Restores the model fields after recreation. The identity fields are refilled from
        // preferences instead.
        if (saved != null) {
            modelId.setText(saved.getString("model_id", ""));
            url.setText(saved.getString("model_url", ""));
            sha.setText(saved.getString("model_sha", ""));
            size.setText(saved.getString("model_bytes", ""));
        }
        button("Load pinned S24+ CPU test-model details", () -> {
            // Reads the whole asset into memory in 2048-byte chunks and parses it as UTF-8 JSON. A
            // missing key throws and ends up in the catch.
            try (InputStream in = getAssets().open("s24-test-model.json"); ByteArrayOutputStream raw = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2048]; int read;
                while ((read = in.read(buffer)) != -1) raw.write(buffer, 0, read);
                JSONObject details = new JSONObject(raw.toString(StandardCharsets.UTF_8.name()));
                modelId.setText(details.getString("id")); url.setText(details.getString("url"));
                sha.setText(details.getString("sha256")); size.setText(String.valueOf(details.getLong("bytes")));
                show("Pinned Qwen2.5 0.5B CPU test model selected (491,400,032 bytes). Review details, then explicitly approve download. Phone loading/speed are not verified.");
            } catch (Exception error) { Diagnostics.record(this, "model_catalog", error); show(Diagnostics.message(error)); }
        });
        downloadStatus = new TextView(this); downloadStatus.setText("Model download: ready. No Cloud enrollment required. Progress and errors appear here."); downloadStatus.setTextIsSelectable(true); downloadStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); form.addView(downloadStatus);
        // A maximum of 100 matches the percent values that renderDownload applies.
        downloadProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); downloadProgress.setMax(100); form.addView(downloadProgress);
        downloadButton = new Button(this); downloadButton.setText("Download and verify approved model"); form.addView(downloadButton);
        downloadButton.setOnClickListener(v -> {
            // This path bypasses run(), so it repeats the busy and worker-service checks itself.
            if (downloadConfirmation || ModelDownloads.active()) { downloadNotice("A download is already active. Wait or tap Cancel model download."); return; }
            if (busy || WorkerService.running) { downloadNotice("Stop the worker or wait for the current benchmark before downloading."); return; }
            String id = modelId.getText().toString().trim();
            String u = url.getText().toString().trim();
            String s = sha.getText().toString().trim();
            String n = size.getText().toString().trim();
            // The values are captured here, so editing the fields while the dialog is open does
            // not change what gets downloaded.
            String issue = StartupChecks.download(id, u, s, n);
            if (issue != null) { downloadNotice("Failed — " + issue); return; }
            // Set before the dialog appears, so taps and run() calls are blocked while it is
            // showing.
            downloadConfirmation = true; downloadButton.setEnabled(false);
            downloadNotice("Awaiting download approval. Confirm in the dialog to begin.");
            // The dismiss listener fires after every outcome, including a positive answer, and is
            // what re-enables the button from current download state.
            new AlertDialog.Builder(this)
                .setTitle("Download model to this device?")
                .setMessage("Uses " + n + " bytes of network data and private storage. Keep this app open. Safe partial data can resume; SHA-256 is always verified before installation. No Cloud identity is needed.")
                .setPositiveButton("Download", (d, w) -> {
                    downloadConfirmation = false;
                    // Rechecked at approval time, because the worker may have started while the
                    // dialog was open.
                    if (busy || WorkerService.running) {
                        downloadNotice("Failed — stop the worker or wait for the current operation, then retry."); return;
                    }
                    // start() returns false when another download is already active.
                    if (!ModelDownloads.start(this, id, u, s, Long.parseLong(n)))
                        downloadNotice("A download is already active.");
                })
                .setNegativeButton("Cancel", (d, w) -> downloadNotice("Cancelled — download was not started."))
                .setOnCancelListener(d -> downloadNotice("Cancelled — download was not started."))
                .setOnDismissListener(d -> { downloadConfirmation = false; downloadButton.setEnabled(!ModelDownloads.active()); })
                .show();
        });
        button("Cancel model download (keep partial data)", () -> {
            if (ModelDownloads.active()) ModelDownloads.cancel();
            else downloadNotice("No model download is active. Saved partial data is retained for the next attempt.");
        });
        button("Discard saved partial download", () -> {
            // The discard itself goes through run(), which applies its own checks again when the
            // user confirms.
            if (busy || ModelDownloads.active()) { downloadNotice("Cancel the active operation and wait before discarding partial data."); return; }
            new AlertDialog.Builder(this)
                .setTitle("Discard incomplete model data?")
                .setMessage("Only incomplete download bytes are removed. An installed model, identity and job history remain.")
                .setPositiveButton("Discard", (d, w) -> run(() -> {
                    new ModelStore(this).discardPartial();
                    // downloadNotice touches views, so it is posted to the UI thread from this
                    // worker-thread action.
                    runOnUiThread(() -> downloadNotice("Saved partial download discarded. Reload pinned details and tap Download to start again."));
                }))
                .setNegativeButton("Keep", null).show();
        });

        button("Verify installed model and run real benchmark", () -> run(() -> {
            ModelStore store = new ModelStore(this);
            JSONObject m = store.metadata();
            JSONObject h = DeviceProfiler.collect(this);
            // Eligibility is judged against the model's byte size. A missing battery reading
            // becomes -1, and a missing charging flag becomes false.
            if (!Policy.eligible(h.getLong("free_memory_mb"), h.getBoolean("low_memory"), h.optDouble("battery_percent", -1), h.optBoolean("charging"), h.getString("thermal_state"), m.getLong("bytes")))
                throw new IllegalStateException("Insufficient RAM, battery, or thermal headroom");
            // Marked unverified and written before the engine starts. A failed load or benchmark
            // therefore leaves it false, and the report button refuses to send.
            m.put("engine_verified", false); store.write(m);
            show("Checking full SHA-256 and loading model; this may take several minutes.");
            // finally closes the engine whether the benchmark succeeds or throws.
            try {
                engine.start(store);
                JSONObject result = engine.benchmark();
                m.put("benchmark", result).put("engine_verified", true); store.write(m);
                show("Actual local benchmark:\n" + result.toString(2));
            } finally { engine.close(); }
        }));
        button("Report measured benchmark to controller", () -> run(() -> {
            JSONObject m = new ModelStore(this).metadata();
            if (!m.optBoolean("engine_verified")) throw new IllegalStateException("No successful local benchmark");
            // The string round trip copies the benchmark, so adding "model" does not change the
            // stored metadata object.
            JSONObject report = new JSONObject(m.getJSONObject("benchmark").toString()).put("model", m.getString("id"));
            String e = Policy.https(prefs.getString("endpoint", "")); String t = Vault.read(this);
            // The heartbeat is sent first. If it throws, the benchmark post below is never sent.
            Net.post(e + "/v1/worker/heartbeat", new JSONObject().put("health", DeviceProfiler.collect(this)).put("models", new JSONArray().put(new JSONObject().put("id", m.getString("id")).put("sha256", m.getString("sha256")).put("format", "gguf").put("context_length", 2048).put("tools", false).put("engine", "llama.cpp-b11836-cpu"))), t, 10000);
            Net.post(e + "/v1/worker/benchmark", report, t, 10000);
            show("Measured benchmark acknowledged by authenticated controller.");
        }));
        button("Start authenticated worker", () -> {
            // Does not go through run(); the service itself runs outside the executor.
            if (busy || downloadConfirmation || ModelDownloads.active()) { show("Wait for the current model operation."); return; }
            String issue = Setup.identity(this); if (issue == null) issue = Setup.model(this);
            if (issue != null) { show(issue); return; }
            // On Android 13 and later this asks for notification permission. The request is
            // asynchronous, and the service start below does not wait for the answer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 1);
            try { startForegroundService(new Intent(this, WorkerService.class)); show("Worker starting. Refresh status for connection evidence."); }
            catch (RuntimeException error) { Diagnostics.record(this, "foreground_start", error); show(Diagnostics.message(error)); }
        });
        // Stops the service, cancels any download, interrupts the current task and closes the
        // engine. Cancelling the Future triggers done(), which releases busy for a task that had
        // not started.
        button("Stop worker / cancel current operation", () -> { stopService(new Intent(this, WorkerService.class)); ModelDownloads.cancel(); Future<?> current = active; if (current != null) current.cancel(true); engine.close(); show("Stop requested. Safe download partials, identity and completed job records are preserved."); });
        // Removal goes through run(), so it is refused while the worker runs or a download is
        // active.
        button("Remove local model", () -> new AlertDialog.Builder(this).setTitle("Remove downloaded model?").setMessage("Stored job receipts and identity remain.").setPositiveButton("Remove", (d,w) -> run(() -> { new ModelStore(this).remove(); show("Model removed"); })).setNegativeButton("Cancel", null).show());
    }

    /**
     * Subscribes only while the activity is visible, paired with detach in onStop.
     */
    @Override protected void onStart() { super.onStart(); ModelDownloads.observe(downloadObserver); }

    @Override protected void onStop() {
        ModelDownloads.detach(downloadObserver);
        super.onStop();
    }

    /**
     * Uses the same keys that onCreate reads back from the saved bundle.
     */
    @Override protected void onSaveInstanceState(Bundle out) {
        out.putString("model_id", modelId.getText().toString());
        out.putString("model_url", url.getText().toString());
        out.putString("model_sha", sha.getText().toString());
        out.putString("model_bytes", size.getText().toString());
        super.onSaveInstanceState(out);
    }
    /**
     * shutdownNow interrupts the running action and drops any queued ones before the engine is
     * closed.
     */
    @Override protected void onDestroy() { work.shutdownNow(); engine.close(); super.onDestroy(); }
    /**
     * Like Runnable but allowed to throw. run() catches, records and shows anything it throws.
     */
    interface Checked { void run() throws Exception; }
}
