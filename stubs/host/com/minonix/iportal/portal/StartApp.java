/* Stand-in for a device's launcher: starts the app under Robolectric with the portal stand-in and prints what the screen shows. */
package com.minonix.iportal.portal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.minonix.iportal.WelcomeActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Run by the README's start command; -Dportal.data names the data file (relative to the project root). */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Path data = Path.of(System.getProperty("basedir", "")).resolve(System.getProperty("portal.data", "stubs/host/portal.json"));
        PortalServer server = PortalServer.start(new String(Files.readAllBytes(data), StandardCharsets.UTF_8));
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            // Unlike a device launcher, which picks the activity from the manifest's launcher
            // intent filter, this always builds WelcomeActivity, and the intent only carries the
            // action and category.
            Robolectric.buildActivity(WelcomeActivity.class, launcher).setup();
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog == null) {
                System.out.println("No dialog is showing.");
                return;
            }
            TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("Dialog: " + (title == null ? "" : title.getText()));
            System.out.println(message == null ? "" : message.getText());
            for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                Button b = ((AlertDialog) dialog).getButton(which);
                if (b.getText().length() > 0) System.out.println("[" + b.getText() + "]");
            }
        } finally {
            server.stop();
        }
    }
}
