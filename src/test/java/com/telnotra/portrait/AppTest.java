/*
 * Robolectric tests of MainActivity's game-file sync against the local HTTP GameServer. Each test
 * starts a server with Harness.serve, points the app at it with start and waits with awaitCheck.
 * It then inspects the WebView, the status text, the latest dialog or the game-content folder in
 * the app's files directory. Together they cover loading the start page, answering page and
 * service worker requests, the language bridge, refusing bad manifests and bodies, and the bundled
 * manifest matching its file.
 */
package com.telnotra.portrait;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;

public class AppTest extends Harness {
    @Test public void startSyncsTheGameFilesAndLoadsTheStartPage() throws Exception {
        String address = serve(127, 127, "1.2.7");
        start(address, true);
        awaitCheck();
        String url = shadowOf(web()).getLastLoadedUrl();
        // The start page URL carries a launch query after the server address; only its prefix is
        // checked.
        assertTrue(url, url.startsWith(address + "/native-start125.html?launch="));
        File cache = new File(activity.getFilesDir(), "game-content");
        // Downloaded files are stored under their SHA-256 hex name. The file under the app's
        // assets is expected not to be downloaded, which the third check relies on.
        assertTrue(new File(cache, GameServer.sha256(Paths.get("stubs/site/index.html"))).isFile());
        assertTrue(new File(cache, GameServer.sha256(Paths.get("stubs/site/native-start125.html"))).isFile());
        assertFalse(new File(cache, GameServer.sha256(Paths.get("src/main/assets/game/i18n/native131.json"))).exists());

        // The status view stays visible until the WebViewClient reports the page finished, and
        // only then is hidden.
        assertEquals(View.VISIBLE, status().getVisibility());
        shadowOf(web()).getWebViewClient().onPageFinished(web(), url);
        assertEquals(View.GONE, status().getVisibility());
    }

    @Test public void storedOldAddressIsReplacedByTheDefaultOnCreate() {
        start("http://192.168.0.114:8000", false);
        assertEquals("https://203.0.113.10", activity.getPreferences(0).getString("server", null));
    }

    @Test public void pageAndServiceWorkerRequestsGetBundledAndDownloadedFiles() throws Exception {
        String address = serve(127, 127, "1.2.7");
        start(address, true);
        awaitCheck();
        WebViewClient page = shadowOf(web()).getWebViewClient();
        // The shadow controller keeps whichever ServiceWorkerClient the app registered, so the
        // test can call it directly.
        ServiceWorkerClient worker = ((ShadowServiceWorkerController.Controller) ServiceWorkerController.getInstance()).client;
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/game/i18n/native131.json")),
                body(page.shouldInterceptRequest(web(), request(address + "/i18n/native131.json", false))));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/site/index.html")),
                body(worker.shouldInterceptRequest(request(address + "/index.html", false))));
        // A main-frame request to another origin and an unlisted path on the game origin both get
        // null, so the clients do not answer them.
        assertNull(page.shouldInterceptRequest(web(), request("http://127.0.0.1:1/index.html", true)));
        assertNull(worker.shouldInterceptRequest(request(address + "/unlisted.html", false)));
    }

    private static byte[] body(WebResourceResponse response) throws Exception { return response.getData().readAllBytes(); }

    @Test public void languageBridgeAnswersAndSwitchesTheNativeTexts() throws Exception {
        start(serve(127, 127, "1.2.7"), true);
        MainActivity.GameLanguageBridge bridge = (MainActivity.GameLanguageBridge) shadowOf(web()).getJavascriptInterface("AndroidLocale131");
        assertEquals("en", bridge.getLanguage());
        await(() -> "Connecting…".contentEquals(status().getText()));
        // A new language takes effect on the next resume. "de" is not accepted, so getLanguage
        // still reports "pl" afterwards.
        bridge.setLanguage("pl");
        controller.pause().resume();
        await(() -> "Łączenie…".contentEquals(status().getText()));
        bridge.setLanguage("de");
        assertEquals("pl", bridge.getLanguage());
        bridge.setLanguage("ru");
        controller.pause().resume();
        await(() -> "Подключение…".contentEquals(status().getText()));
    }

    @Test public void serverManifestWithoutIndexOrWithDotDotPathIsRefused() throws Exception {
        // Each argument list pairs paths with texts for Harness.site. The first site lacks
        // index.html and the second lists a name with two dots; both must fail the check. APK is
        // included so the server can still compute its release entry.
        Path[] sites = {site("start.html", "x", APK, "x"), site("index.html", "x", "a..b.html", "x", APK, "x")};
        for (Path site : sites) {
            start(serve(127, 127, "1.2.7", site), true);
            awaitCheck();
            assertEquals("Version not checked", status().getText().toString());
            assertEquals("Could not check for updates", title(dialog()));
            dialog().dismiss();
            // Stopping here lets the next pass start a fresh server through serve.
            server.stop();
        }
    }

    @Test public void fileWhoseBodyDoesNotMatchItsHashIsRefusedAndNotKept() throws Exception {
        Path site = site("index.html", "right", APK, "x");
        String address = serve(127, 127, "1.2.7", site);
        // The manifest hash is computed when the server starts, so rewriting the file afterwards
        // makes the served body disagree with it.
        Files.write(site.resolve("index.html"), "wrong".getBytes(StandardCharsets.UTF_8));
        start(address, true);
        awaitCheck();
        assertEquals("Could not check for updates", title(dialog()));
        // The mismatched body must not be left in the folder.
        assertEquals(0, new File(activity.getFilesDir(), "game-content").list().length);
    }

    @Test public void bundledManifestHoldsTheBundledFilesHashAndSize() throws Exception {
        Path file = Paths.get("src/main/assets/game/i18n/native131.json");
        // The entry is keyed by the file's path under the game folder, the same key GameServer
        // uses.
        JSONObject entry = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/game-content.json")), StandardCharsets.UTF_8))
                .getJSONObject("files").getJSONObject("i18n/native131.json");
        assertEquals(GameServer.sha256(file), entry.getString("sha256"));
        assertEquals(Files.size(file), entry.getLong("size"));
    }
}
