package com.dalberix.worker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

/** Device state as a phone reports it through Robolectric's shadows, and the screen's controls. */
final class Device {
    private Device() {
    }

    /** 8 GiB free memory, 64 GiB free storage, and the given battery level and thermal status. */
    static void report(Context context, int batteryPercent, int thermalStatus) {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 8L << 30;
        memory.totalMem = 12L << 30;
        memory.threshold = 1L << 30;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setCurrentThermalStatus(thermalStatus);
        ShadowStatFs.registerStats(context.getFilesDir(), 16 << 20, 16 << 20, 16 << 20);
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, batteryPercent).putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    /** Installs weights the way a verified download does, optionally already benchmarked. */
    static ModelStore install(Context context, byte[] weights, boolean benchmarked) throws Exception {
        ModelStore store = new ModelStore(context);
        store.root.mkdirs();
        File part = new File(store.root, "download.part");
        Files.write(part.toPath(), weights);
        store.install(part, "tiny-test", sha(weights), weights.length);
        store.write(store.metadata().put("engine_verified", benchmarked));
        return store;
    }

    /** The SHA-256 of the bytes as the pinned lower-case hex. */
    static String sha(byte[] data) throws Exception {
        return ModelDownloader.hex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    static void click(Activity activity, String title) {
        view(activity, title).performClick();
        idle();
    }

    static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The screen's output line, the second view of the form. */
    static String output(Activity activity) {
        return line(activity, 1);
    }

    /** The text of the form's view at this position. */
    static String line(Activity activity, int index) {
        return ((TextView) form(activity).getChildAt(index)).getText().toString();
    }

    /** The screen's form, inside its scroll view. */
    static ViewGroup form(Activity activity) {
        ViewGroup scroll = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (ViewGroup) scroll.getChildAt(0);
    }

    /** The button with this title, or the field with this hint. */
    static TextView view(Activity activity, String label) {
        TextView found = find(activity.getWindow().getDecorView(), label);
        assertTrue("nothing labelled " + label, found != null);
        return found;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most a minute. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (condition.getAsBoolean()) return;
        }
        throw new AssertionError("condition not reached in time");
    }

    private static TextView find(View view, String label) {
        if (view instanceof Button && label.equals(((Button) view).getText().toString())) return (TextView) view;
        if (view instanceof EditText && label.equals(String.valueOf(((EditText) view).getHint()))) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
