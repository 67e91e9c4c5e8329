/*
 * Robolectric tests of the forced update path. The server is given version and minimum code 128,
 * where the tests that reach the start page use 127, so the check asks for an update. One test
 * follows the download, the unknown-sources permission round trip and the install intent, then
 * reads the APK back through UpdateProvider. The other serves an APK whose bytes no longer match
 * the announced hash.
 */
package com.telnotra.portrait;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class UpdateTest extends Harness {
    @Test public void forcedUpdateDownloadsTheApkAndHandsItToTheInstaller() throws Exception {
        start(serve(128, 128, "1.2.8"), true);
        awaitCheck();
        AlertDialog update = dialog();
        assertEquals("Available version 1.2.8", title(update));
        click(update, AlertDialog.BUTTON_POSITIVE);
        AlertDialog permission = next(update);
        assertEquals("Allow installing the update", title(permission));
        click(permission, AlertDialog.BUTTON_POSITIVE);
        // The permission dialog's positive button opens the system settings page for this package,
        // started for a result.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals("package:com.telnotra.portrait", settings.intent.getDataString());
        assertEquals(124, settings.requestCode);

        // Granting the permission and returning RESULT_OK makes the activity start the installer
        // with the provider URI.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.telnotra.portrait.updates/update.apk", install.getDataString());
        // The content resolver goes through UpdateProvider.openFile, so this compares the cached
        // download with the file the server sent.
        try (InputStream apk = activity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/site/downloads/epoch-of-rifts.apk")), apk.readAllBytes());
        }
    }

    @Test public void apkThatDoesNotMatchItsHashIsRefusedAndNotKept() throws Exception {
        Path site = site("index.html", "x", APK, "right");
        String address = serve(128, 128, "1.2.8", site);
        // The release hash was computed when the server started, so the rewritten APK no longer
        // matches it.
        Files.write(site.resolve(APK), "wrong".getBytes(StandardCharsets.UTF_8));
        start(address, true);
        awaitCheck();
        AlertDialog update = dialog();
        click(update, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Update not downloaded", title(next(update)));
        // The refused download must not stay in the cache, where UpdateProvider would serve it.
        assertFalse(new File(activity.getCacheDir(), "update.apk").exists());
    }
}
