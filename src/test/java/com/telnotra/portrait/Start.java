package com.telnotra.portrait;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start, run by stubs/start (surefire does not pick it up by itself): starts the stand-in game
 * server on a free loopback port with the release given as -Dlatest, -Dminimum and -Dname, points
 * the app's server setting at it, starts MainActivity as Android does and prints what the screen
 * shows once the version check is done; when the update dialog shows, it plays the user through
 * the download and the install permission, and reads the APK back through the URI given to the
 * installer.
 */
public class Start extends Harness {
    @Test public void start() throws Exception {
        String address = serve(Integer.getInteger("latest", 127), Integer.getInteger("minimum", 127), System.getProperty("name", "1.2.7"));
        System.out.println("stand-in game server: " + address);
        start(address, true);
        awaitCheck();
        System.out.println("status: " + status().getText());
        if (dialog() != null) System.out.println("dialog: " + text(dialog()));
        System.out.println("WebView loads: " + shadowOf(web()).getLastLoadedUrl());
        System.out.println("game files downloaded: " + Arrays.toString(new File(activity.getFilesDir(), "game-content").list()));
        if (!"Update required".contentEquals(status().getText())) return;

        // The user downloads the update, then gives the install permission in Android's settings.
        AlertDialog update = dialog();
        click(update, AlertDialog.BUTTON_POSITIVE);
        System.out.println("dialog: " + text(next(update)));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        if (settings == null) return;
        System.out.println("starts: " + settings.intent.getAction() + " " + settings.intent.getData() + " for request " + settings.requestCode);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        System.out.println("starts: " + install.getAction() + " " + install.getData());
        try (InputStream apk = activity.getContentResolver().openInputStream(install.getData())) {
            byte[] bytes = apk.readAllBytes();
            System.out.println("read through " + install.getData() + ": " + bytes.length + " bytes, the stand-in's APK: "
                    + Arrays.equals(bytes, Files.readAllBytes(Paths.get("stubs/site/downloads/epoch-of-rifts.apk"))));
        }
    }
}
