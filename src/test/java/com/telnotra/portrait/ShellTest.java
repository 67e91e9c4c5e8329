/*
 * Robolectric tests of MainActivity's WebView shell, mostly pointed at a closed loopback port so
 * the version check fails or plays no part. The tests press dialog buttons through Harness.click
 * and next, and call the WebViewClient and WebChromeClient callbacks directly. They then read
 * started intents, JavaScript results and the saved server setting. Covered are the failed-check
 * dialog chain, validation of a typed server address, main-frame and SSL errors, outside links and
 * downloads, page alert, confirm and prompt dialogs, and the back key.
 */
package com.telnotra.portrait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.net.ServerSocket;

import org.junit.Test;

/** The WebView shell's jobs: failure dialogs, the server address, page errors, links, page dialogs and back. */
public class ShellTest extends Harness {
    /** The address of a loopback port that nothing answers. */
    private static String closed() throws Exception {
        // Binding to port 0 gets a free port. Closing the socket on return leaves nothing
        // listening there, so connections to it fail.
        try (ServerSocket socket = new ServerSocket(0)) { return "http://127.0.0.1:" + socket.getLocalPort(); }
    }

    /**
     * getPreferences(0) reads the same store that Harness.start writes.
     */
    private String server() { return activity.getPreferences(0).getString("server", null); }

    @Test public void failedCheckOffersRetryServerAndClose() throws Exception {
        start(closed(), true);
        // next(null) waits for the first dialog to show.
        AlertDialog failed = next(null);
        assertEquals("Version not checked", status().getText().toString());
        assertEquals("Could not check for updates", title(failed));
        // The positive button starts another check, which fails again and shows a new failure
        // dialog.
        click(failed, AlertDialog.BUTTON_POSITIVE);
        failed = next(failed);
        // The neutral button opens the server address dialog, and its negative button closes it
        // without saving.
        click(failed, AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Game server", title(dialog()));
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        // Resuming runs the check again. It fails, and the negative button of the new failure
        // dialog finishes the activity.
        controller.pause().resume();
        click(next(failed), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test public void serverAddressTakesABareOriginOnly() throws Exception {
        start(closed(), true);
        click(next(null), AlertDialog.BUTTON_NEUTRAL);
        AlertDialog address = dialog();
        EditText input = (EditText) shadowOf(address).getView();
        // A non-HTTP scheme and an address with a path are both refused. The dialog stays open
        // with the example as the field's error.
        for (String typed : new String[] {"ftp://x", "127.0.0.1:1/game"}) {
            input.setText(typed);
            address.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(address.isShowing());
            assertEquals("For example: https://203.0.113.10", input.getError().toString());
        }
        String game = serve(127, 127, "1.2.7");
        // A trailing slash is accepted and dropped, so the saved setting equals the bare origin.
        input.setText(game + "/");
        click(address, AlertDialog.BUTTON_POSITIVE);
        assertEquals(game, server());
        await(() -> shadowOf(web()).getLastLoadedUrl() != null);
        assertTrue(shadowOf(web()).getLastLoadedUrl().startsWith(game + "/native-start125.html"));

        // A main-frame error brings up an error dialog whose neutral button also opens the address
        // dialog.
        shadowOf(web()).getWebViewClient().onReceivedError(web(), request(game, true), null);
        click(dialog(), AlertDialog.BUTTON_NEUTRAL);
        String bare = closed().substring("http://".length());
        ((EditText) shadowOf(dialog()).getView()).setText(bare);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://" + bare, server());
    }

    @Test public void mainFrameErrorsShowServerUnavailableAndSslErrorsAreCancelled() throws Exception {
        String game = closed();
        start(game, false);
        WebViewClient client = shadowOf(web()).getWebViewClient();
        // Errors on requests that are not for the main frame show no dialog.
        client.onReceivedError(web(), request(game + "/picture.png", false), null);
        assertNull(dialog());
        client.onReceivedError(web(), request(game, true), null);
        AlertDialog error = dialog();
        assertEquals("Server unavailable|Check your internet connection and the server address.\n\n" + game, text(error));
        assertEquals("No connection · check your internet", status().getText().toString());
        // An HTTP error on the main frame opens a new dialog as well.
        client.onReceivedHttpError(web(), request(game, true), new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null));
        assertTrue(dialog() != error && dialog().isShowing());

        // The handler is cancelled rather than told to proceed, and the status reports a
        // certificate error.
        SslErrorHandler handler = new SslErrorHandler();
        client.onReceivedSslError(web(), handler, null);
        assertTrue(shadowOf(handler).wasCancelCalled());
        assertEquals("Certificate error", status().getText().toString());
    }

    @Test public void foreignLinksAndDownloadsGoToOtherApps() throws Exception {
        String game = closed();
        start(game, false);
        WebViewClient client = shadowOf(web()).getWebViewClient();
        // false keeps same-origin pages in the WebView; true means the app took the URL itself.
        assertFalse(client.shouldOverrideUrlLoading(web(), request(game + "/index.html", true)));
        // A mailto link is taken from the WebView without a confirmation dialog.
        assertTrue(client.shouldOverrideUrlLoading(web(), request("mailto:player@example.org", true)));
        assertNull(dialog());
        // An https link to another host asks first and, on yes, starts an ACTION_VIEW intent for
        // that URL.
        assertTrue(client.shouldOverrideUrlLoading(web(), request("https://example.org/news", true)));
        assertEquals("Open the link in the browser?", shadowOf(dialog()).getMessage().toString());
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://example.org/news", link.getAction() + " " + link.getDataString());
        // A download becomes an ACTION_VIEW intent for the download URL.
        shadowOf(web()).getDownloadListener().onDownloadStart(game + "/save.zip", "agent", "", "application/zip", 1);
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + game + "/save.zip", download.getAction() + " " + download.getDataString());
    }

    @Test public void pageDialogsResolveTheirResults() throws Exception {
        start(closed(), false);
        WebChromeClient chrome = shadowOf(web()).getWebChromeClient();
        // The receivers do nothing; the shadows record whether the result was confirmed or
        // cancelled.
        JsResult alert = new JsResult(result -> { });
        assertTrue(chrome.onJsAlert(web(), "", "Saved", alert));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(alert.getResult());

        JsResult refused = new JsResult(result -> { });
        chrome.onJsConfirm(web(), "", "Leave the battle?", refused);
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shadowOf(refused).wasCancelled());
        JsResult dismissed = new JsResult(result -> { });
        chrome.onJsConfirm(web(), "", "Leave the battle?", dismissed);
        // Cancelling the dialog, not only its negative button, must cancel the confirm result.
        dialog().cancel();
        idle();
        assertTrue(shadowOf(dismissed).wasCancelled());

        JsPromptResult prompt = new JsPromptResult(result -> { });
        // The prompt field starts with the default "Hero", and the text typed into it is what the
        // page receives.
        chrome.onJsPrompt(web(), "", "Name?", "Hero", prompt);
        ((EditText) shadowOf(dialog()).getView()).setText("Ann");
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Ann", prompt.getStringResult());
    }

    @Test public void backAsksBeforeClosingUnlessThePageTakesIt() throws Exception {
        start(closed(), false);
        activity.onBackPressed();
        // Back first asks the page through evaluated script; the answer "true" means the page
        // handled it, so no dialog shows.
        shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertNull(dialog());
        activity.onBackPressed();
        // With "false" the app asks before finishing, and yes finishes the activity.
        shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals("Close the game?", shadowOf(dialog()).getMessage().toString());
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
