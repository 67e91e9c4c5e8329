/*
 * Base class for the Robolectric tests. serve starts a GameServer on a free loopback port. start
 * writes that address into MainActivity's preferences before building the activity. await pumps
 * the main looper until a condition holds. The view helpers assume the content root is a
 * FrameLayout holding the WebView first and the status TextView second. The dialog helpers read
 * whichever AlertDialog Robolectric recorded last, so a test expecting a new dialog must compare
 * it with the previous one, as next does.
 */
package com.telnotra.portrait;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts MainActivity as Android does, against the stand-in game server, and plays the page's part. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    /**
     * This is the release APK's path within a site. GameServer takes the last .apk under
     * downloads/ in sorted path order as the release file and leaves downloads out of the
     * manifest.
     */
    static final String APK = "downloads/update.apk";

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    GameServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @After public void stopServer() { if (server != null) server.stop(); }

    /** The stand-in server over the given folders, by default GameServer.SITE. */
    String serve(int latest, int minimum, String name, Path... roots) throws Exception {
        // An empty varargs array means no roots were given.
        if (roots.length == 0) roots = GameServer.SITE;
        // Port 0 lets the system pick a free port, which port() then reports.
        server = new GameServer(0, latest, minimum, name, roots);
        return "http://127.0.0.1:" + server.port();
    }

    /** A site of its own for the stand-in server: paths and their texts, in pairs. */
    Path site(String... pathsAndTexts) throws Exception {
        Path root = folder.newFolder().toPath();
        // Arguments alternate path and text. Parent folders of each path are created before
        // writing.
        for (int i = 0; i < pathsAndTexts.length; i += 2) {
            Path file = root.resolve(pathsAndTexts[i]);
            Files.createDirectories(file.getParent());
            Files.write(file, pathsAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        return root;
    }

    /** The app with the given server setting, created, and started and resumed when asked. */
    void start(String address, boolean resume) {
        // commit writes the setting synchronously before onCreate runs, so the activity reads it
        // at creation. Activity.getPreferences uses the store named after the activity class,
        // which is why it is named MainActivity here.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putString("server", address).commit();
        controller = Robolectric.buildActivity(MainActivity.class).create();
        // Without resume the activity is only created, which is enough for tests that call the
        // WebView clients directly.
        if (resume) controller.start().resume();
        activity = controller.get();
    }

    /** Lets the main looper run until the version check has loaded the start page or shown a dialog. */
    void awaitCheck() { await(() -> shadowOf(web()).getLastLoadedUrl() != null || dialog() != null && dialog().isShowing()); }

    /** Waits for a dialog other than the given one to show, and gives it. */
    AlertDialog next(AlertDialog old) {
        // Comparing by identity skips the dialog already handled. With null, any showing dialog
        // counts.
        await(() -> dialog() != old && dialog().isShowing());
        return dialog();
    }

    void await(BooleanSupplier done) {
        // Each pass runs the queued main-looper tasks, then sleeps 10 ms so work on other threads
        // can post its results. After 30 seconds the assertion fails with "timed out".
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    WebView web() { return (WebView) root().getChildAt(0); }
    TextView status() { return (TextView) root().getChildAt(1); }
    /**
     * The activity's content view is the first child of android.R.id.content.
     */
    private FrameLayout root() { return (FrameLayout) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0); }

    static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }

    static String title(AlertDialog dialog) { return String.valueOf(shadowOf(dialog).getTitle()); }

    static String text(AlertDialog dialog) { return shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage(); }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the tasks that the click handler posted, so their effects are visible when
        // click returns.
        idle();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // This is a minimal GET request with no headers; only the URL and the main-frame flag vary
        // between callers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
