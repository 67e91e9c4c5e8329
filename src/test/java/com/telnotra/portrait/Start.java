package com.telnotra.portrait;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

/**
 * The start, run by stubs/start (surefire does not pick it up by itself): starts the stand-in game
 * server on a free loopback port with the release given as -Dlatest, -Dminimum and -Dname, points
 * the app's server setting at it, starts MainActivity as Android does and prints what the screen
 * shows once the version check is done.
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
    }
}
