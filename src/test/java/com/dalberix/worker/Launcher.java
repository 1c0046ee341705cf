package com.dalberix.worker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.PowerManager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app in its host, Robolectric, as Android would: opens MainActivity and prints what the
 * screen shows. -Dfill="hint=value;..." types into fields and -Dpress="title;..." presses buttons in
 * order, confirming their dialogs and starting or stopping WorkerService as the system would. Not a
 * test: surefire runs it only when named (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private static final int TYPE_PASSWORD = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;

    @Test public void start() throws Exception {
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.report(screen, 80, PowerManager.THERMAL_STATUS_NONE);
        for (String pair : System.getProperty("fill", "").split(";")) {
            if (pair.contains("=")) Device.view(screen, pair.substring(0, pair.indexOf('='))).setText(pair.substring(pair.indexOf('=') + 1));
        }
        print(screen);
        ServiceController<WorkerService> worker = null;
        for (String title : System.getProperty("press", "").split(";")) {
            if (title.isBlank()) continue;
            Device.click(screen, title.trim());
            Dialog dialog = ShadowAlertDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) Device.confirm();
            Intent started = shadowOf(screen).getNextStartedService();
            if (started != null) worker = Robolectric.buildService(WorkerService.class, started).create().startCommand(0, 1);
            if (shadowOf(screen).getNextStoppedService() != null && worker != null) worker.destroy();
            // Waits, as a user would, until the screen's operation or download has ended.
            do {
                Thread.sleep(200);
                Device.idle();
            } while (ReflectionHelpers.<Boolean>getField(screen, "busy") || ModelDownloads.active());
            System.out.println("\n>>> pressed: " + title.trim());
            print(screen);
        }
    }

    private static void print(MainActivity screen) {
        ViewGroup form = Device.form(screen);
        for (int i = 0; i < form.getChildCount(); i++) {
            View view = form.getChildAt(i);
            if (view instanceof Button) System.out.println("[ " + ((Button) view).getText() + " ]");
            else if (view instanceof EditText) System.out.println(((EditText) view).getHint() + ": "
                + (((EditText) view).getInputType() == TYPE_PASSWORD ? "*".repeat(((EditText) view).length()) : ((EditText) view).getText()));
            else if (view instanceof TextView) System.out.println(((TextView) view).getText());
        }
    }
}
