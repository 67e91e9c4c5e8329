package com.telnotra.portrait;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

public class AppTest extends Harness {
    @Test public void startSyncsTheGameFilesAndLoadsTheStartPage() throws Exception {
        String address = serve(127, 127, "1.2.7");
        start(address, true);
        awaitCheck();
        String url = shadowOf(web()).getLastLoadedUrl();
        assertTrue(url, url.startsWith(address + "/native-start125.html?launch="));
        File cache = new File(activity.getFilesDir(), "game-content");
        assertTrue(new File(cache, GameServer.sha256(Paths.get("stubs/site/index.html"))).isFile());
        assertTrue(new File(cache, GameServer.sha256(Paths.get("stubs/site/native-start125.html"))).isFile());
        assertFalse(new File(cache, GameServer.sha256(Paths.get("src/main/assets/game/i18n/native131.json"))).exists());

        assertEquals(View.VISIBLE, status().getVisibility());
        shadowOf(web()).getWebViewClient().onPageFinished(web(), url);
        assertEquals(View.GONE, status().getVisibility());
    }

    @Test public void storedOldAddressIsReplacedByTheDefaultOnCreate() {
        start("http://192.168.0.114:8000", false);
        assertEquals("https://203.0.113.10", activity.getPreferences(0).getString("server", null));
    }
}
