/*
 * Builds a one-shot JSON snapshot of the device from Android system services: hardware identity,
 * memory, storage, thermal state and battery. The single static collect method does all the work
 * and keeps no state between calls. A native probe is optional, and accelerator data is always
 * left empty.
 */
package com.dalberix.support.worker;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.StatFs;
import android.system.Os;
import android.system.OsConstants;

import com.dalberix.worker.NativeProbe;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceProfiler {
    private DeviceProfiler() {
    }

    /**
     * All byte sizes are reported in MiB by integer division, which truncates: a totalMem of
     * 8,589,934,592 bytes divided by 1,048,576 gives 8192. Battery keys appear only when the
     * sticky battery intent supplies the matching extras.
     */
    public static JSONObject collect(Context context) throws JSONException {
        ActivityManager activityManager =
            (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memory);
        // Measured on the app's own files directory, so free_storage_mb describes the volume that
        // holds internal app storage.
        StatFs storage = new StatFs(context.getFilesDir().getAbsolutePath());

        JSONObject profile = new JSONObject();
        profile.put("measured_at_ms", System.currentTimeMillis());
        profile.put("manufacturer", Build.MANUFACTURER);
        profile.put("device_model", Build.MODEL);
        profile.put("api_level", Build.VERSION.SDK_INT);
        profile.put("abis", new JSONArray(Build.SUPPORTED_ABIS));
        // SOC_MANUFACTURER and SOC_MODEL exist only from Android 12 (S); older releases fall back
        // to Build.HARDWARE.
        profile.put(
            "processor",
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL
                : Build.HARDWARE
        );
        profile.put("logical_processors", Runtime.getRuntime().availableProcessors());
        profile.put("total_memory_mb", memory.totalMem / (1024L * 1024L));
        profile.put("free_memory_mb", memory.availMem / (1024L * 1024L));
        profile.put("low_memory", memory.lowMemory);
        profile.put("low_memory_threshold_mb", memory.threshold / (1024L * 1024L));
        profile.put("free_storage_mb", storage.getAvailableBytes() / (1024L * 1024L));
        // The Java-side page size, recorded next to native_page_size so the two can be compared.
        profile.put("page_size", Os.sysconf(OsConstants._SC_PAGESIZE));

        // If the native library or one of its symbols is missing, the profile gets a status marker
        // instead. If architecture() succeeds but pageSize() fails, native_process_abi is still
        // kept.
        try {
            profile.put("native_process_abi", NativeProbe.architecture());
            profile.put("native_page_size", NativeProbe.pageSize());
        } catch (UnsatisfiedLinkError ignored) {
            profile.put("native_probe_status", "unavailable");
        }

        // Written first so the key exists below Android 10 (Q); on Q and later it is overwritten.
        profile.put("thermal_state", "unknown");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PowerManager power =
                (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            int status = power.getCurrentThermalStatus();
            // Array positions match the PowerManager thermal status constants, NONE = 0 through
            // SHUTDOWN = 6. Any value outside 0..6 maps to "unknown".
            String[] states = {
                "none", "light", "moderate", "severe",
                "critical", "emergency", "shutdown"
            };
            profile.put(
                "thermal_state",
                status >= 0 && status < states.length ? states[status] : "unknown"
            );
        }

        // A null receiver returns the current sticky battery broadcast without registering
        // anything, so there is nothing to unregister.
        Intent battery = context.registerReceiver(
            null,
            new IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        );
        if (battery != null) {
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // The -1 defaults mark missing extras, and scale > 0 avoids dividing by zero: level 45
            // with scale 50 gives 90.0.
            if (level >= 0 && scale > 0) {
                profile.put("battery_percent", level * 100.0 / scale);
            }
            int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            if (status >= 0) {
                // A full battery is reported as charging, along with an actively charging one.
                profile.put(
                    "charging",
                    status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL
                );
            }
            // The extra is in tenths of a degree, so 315 becomes 31.5.
            if (battery.hasExtra(BatteryManager.EXTRA_TEMPERATURE)) {
                profile.put(
                    "battery_temperature_c",
                    battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0
                );
            }
        }

        // Always an empty array; the status string explains why no accelerator entries are given.
        profile.put("accelerators", new JSONArray());
        profile.put(
            "acceleration_status",
            "unverified; populate only after engine-specific benchmarks"
        );
        return profile;
    }
}
