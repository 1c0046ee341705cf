/*
 * Drives MainActivity under Robolectric the way a user does: each test presses a button by its
 * title through Device, then reads the form's output line or the stored state behind it. Work the
 * screen finishes off the main thread is waited for with Device.await, which keeps idling the main
 * looper until the condition holds. The @Before step gives every test a freshly set-up activity
 * and the same reported device. Tests that need weights install TinyGguf bytes through
 * Device.install before pressing anything.
 */
package com.dalberix.worker;

import static com.dalberix.worker.Device.click;
import static com.dalberix.worker.Device.output;
import static com.dalberix.worker.Device.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.PowerManager;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The screen's jobs, each through its button as a user presses it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept beside the activity so a test can recreate it and take the new instance.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity screen;

    /**
     * Reporting comes after setup because it uses the activity as its Context: 80% battery, no
     * thermal load and 8 GiB free memory, which a test may report again with other values before
     * pressing Refresh.
     */
    @Before public void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        screen = controller.get();
        Device.report(screen, 80, PowerManager.THERMAL_STATUS_NONE);
    }

    /**
     * Nothing is pressed: the output line already shows the stored status when the screen opens,
     * and fresh test storage holds no token, no model and no running worker.
     */
    @Test public void opensWithStatusFromStoredState() {
        assertTrue(output(screen), output(screen).contains("Token: not stored"));
        assertTrue(output(screen).contains("Model: none installed"));
        assertTrue(output(screen).contains("Worker: stopped"));
    }

    @Test public void helpExplainsEnrollmentWithoutBundledCredentials() {
        click(screen, "Controller and enrollment help");
        assertTrue(output(screen).endsWith("No enrollment credentials are bundled."));
    }

    /**
     * Reports 45% battery and moderate heat before pressing; the 8L << 30 bytes of free memory set
     * by Device.report read back as 8192 MB, and the ABI may be either of two depending on the
     * host.
     */
    @Test public void refreshShowsMeasuredDeviceProfile() throws Exception {
        Device.report(screen, 45, PowerManager.THERMAL_STATUS_MODERATE);
        click(screen, "Refresh device profile and worker status");
        // The output holds the profile JSON followed by more text, so it is cut after the first
        // newline followed by a brace, plus two characters to keep that brace.
        JSONObject profile = new JSONObject(output(screen).substring(0, output(screen).indexOf("\n}") + 2));
        assertEquals(45.0, profile.getDouble("battery_percent"), 0.0);
        assertEquals("moderate", profile.getString("thermal_state"));
        assertEquals(8192, profile.getLong("free_memory_mb"));
        assertTrue(profile.getString("native_process_abi").matches("x86_64|arm64-v8a"));
        assertTrue(profile.getLong("native_page_size") > 0);
    }

    @Test public void diagnosticsKeepTheFailureWithoutItsMessage() throws Exception {
        click(screen, "Show sanitized diagnostics");
        assertTrue(output(screen).startsWith("No diagnostic failures recorded"));
        // With no model installed the verify job fails in the background with
        // FileNotFoundException, so the test waits for that before asking for diagnostics.
        click(screen, "Verify installed model and run real benchmark");
        Device.await(() -> output(screen).contains("FileNotFoundException"));
        click(screen, "Show sanitized diagnostics");
        // The diagnostics output is a single JSON entry naming the stage and the exception class;
        // the failure's own message text must not appear in it.
        JSONObject entry = new JSONObject(output(screen).trim());
        assertEquals("user_operation", entry.getString("stage"));
        assertEquals(FileNotFoundException.class.getName(), entry.getString("exception"));
        assertFalse(output(screen).contains("No installed model"));
    }

    /**
     * The first save, with no token stored, is refused with a prompt for one; the second stores
     * the token, strips the trailing slashes from the URL, clears the token field and never echoes
     * the token.
     */
    @Test public void savesIdentityAndKeepsStoredTokenWhenBlank() throws Exception {
        SharedPreferences prefs = screen.getSharedPreferences("identity", 0);
        view(screen, "Approved HTTPS controller URL").setText("https://localhost:8443//");
        view(screen, "Enrolled worker ID").setText("phone-1");
        click(screen, "Save device identity");
        assertTrue(output(screen).startsWith("Enter the device worker token"));
        view(screen, "Device worker token (blank retains stored token)").setText("secret");
        click(screen, "Save device identity");
        Device.await(() -> output(screen).startsWith("Identity saved."));
        assertEquals("https://localhost:8443", prefs.getString("endpoint", ""));
        assertEquals("", view(screen, "Device worker token (blank retains stored token)").getText().toString());
        assertFalse(output(screen).contains("secret"));
        view(screen, "Enrolled worker ID").setText("phone-2");
        click(screen, "Save device identity");
        // Waits on the preference rather than the output, since the output already starts with
        // Identity saved. from the previous save; the blank token field must leave the stored
        // token in Vault.
        Device.await(() -> "phone-2".equals(prefs.getString("worker_id", "")));
        assertEquals("secret", Vault.read(screen));
    }

    @Test public void loadsPinnedModelDetailsAndKeepsThemAcrossRecreation() {
        click(screen, "Load pinned S24+ CPU test-model details");
        assertEquals("qwen2.5-0.5b-instruct-q4_k_m", view(screen, "Approved model ID").getText().toString());
        assertEquals("491400032", view(screen, "Exact model size in bytes").getText().toString());
        // Recreating the activity must bring back the loaded field values.
        screen = controller.recreate().get();
        assertEquals("qwen2.5-0.5b-instruct-q4_k_m", view(screen, "Approved model ID").getText().toString());
        assertEquals("74a4da8c9fdbcd15bd1f6d01d621410d31c6fc00986f5eb687824e7b93d7a9db",
            view(screen, "Pinned SHA-256").getText().toString());
    }

    @Test public void verifiesAndBenchmarksTheInstalledModel() throws Exception {
        // Installed unbenchmarked, so engine_verified starts false and only the verify job can set
        // it.
        ModelStore store = Device.install(screen, TinyGguf.write("ok"), false);
        click(screen, "Verify installed model and run real benchmark");
        Device.await(() -> output(screen).startsWith("Actual local benchmark"));
        JSONObject metadata = store.metadata();
        assertTrue(metadata.getBoolean("engine_verified"));
        assertTrue(metadata.getJSONObject("benchmark").getInt("generated_tokens") > 0);
    }

    @Test public void discardsOnlyThePartialDownload() throws Exception {
        ModelStore store = Device.install(screen, TinyGguf.write("ok"), true);
        File part = new File(store.root, "download.part");
        // Empty download.part and download.manifest sit beside the installed weights; discarding
        // must delete both and leave the weights.
        assertTrue(part.createNewFile() && new File(store.root, "download.manifest").createNewFile());
        click(screen, "Discard saved partial download");
        Device.confirm();
        Device.await(() -> !part.exists());
        assertFalse(new File(store.root, "download.manifest").exists());
        assertTrue(store.weights().exists());
    }

    @Test public void removesTheLocalModel() throws Exception {
        ModelStore store = Device.install(screen, TinyGguf.write("ok"), true);
        click(screen, "Remove local model");
        Device.confirm();
        Device.await(() -> output(screen).equals("Model removed"));
        assertFalse(store.weights().exists());
        // After removal the setup check for the model falls back to asking for a download.
        assertEquals("Download and verify the approved model first.", Setup.model(screen));
    }
}
