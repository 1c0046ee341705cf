package com.dalberix.worker;

import static com.dalberix.worker.Device.click;
import static com.dalberix.worker.Device.output;
import static com.dalberix.worker.Device.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.database.Cursor;
import android.os.PowerManager;

import controller.ControllerStub;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The controller, download and worker jobs against the HTTPS stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ControllerTest {
    @Rule public TemporaryFolder models = new TemporaryFolder();
    private ControllerStub stub;
    private String endpoint;
    private MainActivity screen;

    @Before public void start() throws Exception {
        stub = new ControllerStub(0, "phone-1", "secret", models.getRoot());
        endpoint = "https://localhost:" + stub.start();
        screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.report(screen, 80, PowerManager.THERMAL_STATUS_NONE);
        screen.getSharedPreferences("identity", 0).edit().putString("endpoint", endpoint)
            .putString("worker_id", "phone-1").commit();
        Vault.save(screen, "secret");
    }

    @After public void stop() {
        stub.stop();
    }

    @Test public void checksControllerCompatibilityWithTheStoredToken() throws Exception {
        click(screen, "Check authenticated controller compatibility");
        Device.await(() -> output(screen).startsWith("Authenticated fenced worker protocol v1 confirmed."));
        Vault.save(screen, "wrong");
        click(screen, "Check authenticated controller compatibility");
        Device.await(() -> output(screen).startsWith("Enrollment rejected."));
    }

    @Test public void reportsTheMeasuredBenchmarkAfterAnnouncingTheModel() throws Exception {
        ModelStore store = Device.install(screen, TinyGguf.write("ok"), true);
        store.write(store.metadata().put("benchmark", new JSONObject().put("tokens_per_second", 12.5)));
        click(screen, "Report measured benchmark to controller");
        Device.await(() -> output(screen).startsWith("Measured benchmark acknowledged"));
        String heartbeat = stub.received.get(0), benchmark = stub.received.get(1);
        assertTrue(heartbeat.startsWith("POST /v1/worker/heartbeat ") && heartbeat.contains("\"id\":\"tiny-test\""));
        JSONObject report = new JSONObject(benchmark.substring("POST /v1/worker/benchmark ".length()));
        assertEquals("tiny-test", report.getString("model"));
        assertEquals(12.5, report.getDouble("tokens_per_second"), 0.0);
    }

    @Test public void downloadsCancelsAndResumesToTheVerifiedModel() throws Exception {
        byte[] weights = TinyGguf.write("ok");
        Files.write(new File(models.getRoot(), "tiny.gguf").toPath(), weights);
        view(screen, "Approved model ID").setText("tiny-test");
        view(screen, "HTTPS GGUF URL (HTTPS redirects only)").setText(endpoint + "/models/tiny.gguf");
        String sha = Device.sha(weights);
        view(screen, "Pinned SHA-256").setText(sha);
        view(screen, "Exact model size in bytes").setText(String.valueOf(weights.length));
        stub.pauseMs = 300;
        click(screen, "Download and verify approved model");
        Device.confirm();
        Device.await(() -> ModelDownloads.latest() != null && ModelDownloads.latest().bytes > 0);
        click(screen, "Cancel model download (keep partial data)");
        Device.await(() -> ModelDownloads.latest().state == ModelDownloader.State.CANCELLED);
        long saved = new File(new ModelStore(screen).root, "download.part").length();
        assertTrue(saved > 0 && saved < weights.length);
        stub.pauseMs = 0;
        click(screen, "Download and verify approved model");
        Device.confirm();
        Device.await(() -> ModelDownloads.latest().state == ModelDownloader.State.COMPLETED);
        assertTrue(stub.received.contains("GET /models/tiny.gguf bytes=" + saved + "-"));
        assertTrue(Device.line(screen, 15).startsWith("Completed"));
        ModelStore store = new ModelStore(screen);
        assertEquals(sha, store.metadata().getString("sha256"));
        assertEquals(weights.length, store.weights().length());
    }

    @Test public void workerRunsALeasedJobAndStopsFromNotificationAndScreen() throws Exception {
        Device.install(screen, TinyGguf.write("ok"), true);
        stub.jobs.add("{\"model\":\"tiny-test\",\"messages\":[{\"role\":\"user\",\"content\":\"hello\"}],\"max_tokens\":8}");
        ServiceController<WorkerService> worker = startWorker();
        Device.await(() -> last("POST /v1/worker/tasks/task-1/result ") != null);
        JSONObject report = new JSONObject(last("POST /v1/worker/tasks/task-1/result "));
        assertTrue(report.getBoolean("ok"));
        String content = report.getJSONObject("result").getJSONArray("choices").getJSONObject(0)
            .getJSONObject("message").getString("content");
        assertTrue(content, content.trim().startsWith("ok"));
        Device.await(() -> "acknowledged".equals(history()));

        Notification notice = shadowOf(worker.get()).getLastForegroundNotification();
        assertFalse(shadowOf(worker.get()).isStoppedBySelf());
        worker.withIntent(shadowOf(notice.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(shadowOf(worker.get()).isStoppedBySelf());
        click(screen, "Stop worker / cancel current operation");
        assertEquals(WorkerService.class.getName(), shadowOf(screen).getNextStoppedService().getComponent().getClassName());
        worker.destroy();
        assertFalse(WorkerService.running);
    }

    @Test public void recoversAnInterruptedJobAndFencesAStaleResult() throws Exception {
        Device.install(screen, TinyGguf.write("ok"), true);
        stub.jobs.add("{\"model\":\"tiny-test\",\"messages\":[]}");
        JobJournal journal = new JobJournal(screen);
        journal.lease(Net.post(endpoint + "/v1/worker/claim", new JSONObject(), "secret", 10000).getJSONObject("task"));
        ServiceController<WorkerService> worker = startWorker();
        Device.await(() -> "acknowledged".equals(history()));
        JSONObject error = new JSONObject(last("POST /v1/worker/tasks/task-1/result ")).getJSONObject("error");
        assertEquals("device_process_interrupted", error.getString("code"));
        assertTrue(error.getBoolean("retryable"));
        worker.destroy();

        journal.lease(new JSONObject().put("task_id", "task-9").put("lease_token", "expired").put("payload", new JSONObject()));
        worker = startWorker();
        Device.await(() -> "stale_or_canceled_fenced".equals(history()));
        worker.destroy();
    }

    @Test public void workerPausesOnLowBattery() throws Exception {
        Device.install(screen, TinyGguf.write("ok"), true);
        Device.report(screen, 10, PowerManager.THERMAL_STATUS_NONE);
        ServiceController<WorkerService> worker = startWorker();
        Device.await(() -> "Paused: RAM, battery, or thermal policy".equals(
            screen.getSharedPreferences("worker", 0).getString("status", "")));
        assertFalse(stub.received.toString().contains("/v1/worker/claim"));
        worker.destroy();
    }

    private ServiceController<WorkerService> startWorker() {
        click(screen, "Start authenticated worker");
        Intent started = shadowOf(screen).getNextStartedService();
        assertNotNull(started);
        return Robolectric.buildService(WorkerService.class, started).create().startCommand(0, 1);
    }

    private String last(String prefix) {
        synchronized (stub.received) {
            for (int i = stub.received.size() - 1; i >= 0; i--) {
                if (stub.received.get(i).startsWith(prefix)) return stub.received.get(i).substring(prefix.length());
            }
        }
        return null;
    }

    private String history() {
        try (Cursor rows = new JobJournal(screen).getReadableDatabase()
                .rawQuery("SELECT state FROM history ORDER BY recorded DESC LIMIT 1", null)) {
            return rows.moveToFirst() ? rows.getString(0) : null;
        }
    }
}
