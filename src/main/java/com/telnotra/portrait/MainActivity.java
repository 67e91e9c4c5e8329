/*
 * Hosts a web game in a full-screen WebView covered by a status overlay, and allows it to load
 * only after a release check against the configured server. onResume calls checkVersion, which
 * fetches and validates a release JSON on a background thread. It then either syncs a ContentStore
 * and loads the start page, or requires an update that downloadUpdate fetches, hashes and passes
 * to installUpdate. checkGeneration is bumped by each check and by onDestroy, so results from
 * stale threads are dropped. The server base URL, kept in preferences and editable in configure,
 * limits in-WebView navigation and supplies the update endpoints.
 */
package com.telnotra.portrait;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Compared against the release's minimum_version_code to decide whether an update is required,
     * and appended to the WebView user agent.
     */
    private static final int VERSION_CODE = 127;
    private static final String DEFAULT_SERVER = "https://203.0.113.10";

    private WebView web;
    private FrameLayout root;
    private TextView status;
    private String server;
    /**
     * Each check captures the incremented value and drops its UI results if the field has moved
     * on; onDestroy also bumps it.
     */
    private int checkGeneration = 0;
    /**
     * Set from the start of downloadUpdate until its result reaches the UI thread; while set,
     * checkVersion returns at once, so a resume during a download does not restart the check.
     */
    private boolean downloading = false;
    private ContentStore content;
    /**
     * Release JSON that made an update mandatory; showUpdate and downloadUpdate read it, and a
     * passing check clears it.
     */
    private JSONObject pendingRelease;
    /**
     * Translation table loaded lazily on first use; if loading fails it stays null and the next
     * localize call tries again.
     */
    private JSONObject localized;
    private AlertDialog versionDialog;
    /**
     * Uses the saved choice, or else the device language; anything but pl or ru maps to en, so a
     * device set to de gets en.
     */
    private String language() {
        String saved = getPreferences(MODE_PRIVATE).getString("language131", Locale.getDefault().getLanguage());
        return "pl".equals(saved) || "ru".equals(saved) ? saved : "en";
    }
    /**
     * The UI strings in this class are written in Russian, so for ru the text is returned
     * unchanged.
     */
    private String localize(String text) {
        if ("ru".equals(language())) return text;
        // Any failure, such as a missing asset, bad JSON or a missing language object, returns the
        // untranslated text.
        try {
            if (localized == null) {
                try (InputStream input = getAssets().open("game/i18n/native131.json")) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int count;
                    while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                    localized = new JSONObject(new String(output.toByteArray(), "UTF-8"));
                }
            }
            // Runs of whitespace collapse to one space and the ends are trimmed, so a key split
            // across lines still matches; a missing key falls back to the original text.
            String key = text.replaceAll("\\s+", " ").trim();
            String translated = localized.getJSONObject(language()).optString(key, text);
            // Restores a trailing space lost by trim, e.g. "Доступна версия " keeps its space so
            // the version name appended by showUpdate stays separate.
            return translated + (text.endsWith(" ") ? " " : "");
        } catch (Exception ignored) { return text; }
    }
    /**
     * Builds the views and configures the WebView but loads nothing; the first load happens when
     * onResume runs checkVersion.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(Color.rgb(20, 36, 37));
        getWindow().setNavigationBarColor(Color.rgb(20, 36, 37));
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(20, 36, 37));
        status = new TextView(this);
        status.setText("Epoch Of Rifts");
        status.setTextColor(Color.rgb(245, 225, 183));
        status.setGravity(Gravity.CENTER);
        status.setBackgroundColor(Color.rgb(20, 36, 37));
        web = new WebView(this);
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Added after the WebView so it draws on top and hides the page until onPageFinished
        // removes it.
        root.addView(status, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUserAgentString(settings.getUserAgentString() + " TelnoTraAndroid/" + VERSION_CODE);
        // LOAD_NO_CACHE together with the no-cache request headers keeps each launch from reusing
        // earlier responses.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Page scripts can read and set the saved language through getLanguage and setLanguage on
        // this object.
        web.addJavascriptInterface(new GameLanguageBridge(), "AndroidLocale131");
        settings.setSupportZoom(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        CookieManager.getInstance().setAcceptCookie(true);
        // Service worker fetches go through the same interception as page requests, so both can be
        // answered by the content store.
        ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                // Only GET requests, and only after a successful check has set content; returning
                // null lets the WebView load from the network as usual.
                return "GET".equals(request.getMethod()) && content != null ? content.response(request.getUrl(), server) : null;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            // Browser dialogs are replaced by native ones; returning true means the result arrives
            // through JsResult, and the cancel listener still resolves it when the dialog is
            // dismissed so the page is not left waiting.
            @Override public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                new AlertDialog.Builder(MainActivity.this).setMessage(message)
                        .setPositiveButton(localize("Подтвердить"), (d, w) -> result.confirm())
                        .setNegativeButton(localize("Отмена"), (d, w) -> result.cancel())
                        .setOnCancelListener(d -> result.cancel()).show();
                return true;
            }
            @Override public boolean onJsPrompt(WebView view, String url, String message, String value, JsPromptResult result) {
                EditText input = new EditText(MainActivity.this);
                input.setText(value);
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(message).setView(input)
                        .setPositiveButton(localize("Подтвердить"), (d, w) -> result.confirm(input.getText().toString()))
                        .setNegativeButton(localize("Отмена"), (d, w) -> result.cancel())
                        .setOnCancelListener(d -> result.cancel()).show();
                return true;
            }
            @Override public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                new AlertDialog.Builder(MainActivity.this).setMessage(message)
                        .setPositiveButton("OK", (d, w) -> result.confirm())
                        .setOnCancelListener(d -> result.cancel()).show();
                return true;
            }
        });
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return "GET".equals(request.getMethod()) && content != null ? content.response(request.getUrl(), server) : null;
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl(), allowed = Uri.parse(server);
                if (allowed.getScheme().equals(url.getScheme()) && allowed.getHost().equals(url.getHost())
                        && allowed.getPort() == url.getPort()) return false;
                // Other http or https links ask before opening externally; links with any other
                // scheme are blocked, because the method returns true.
                if ("https".equals(url.getScheme()) || "http".equals(url.getScheme()))
                    new AlertDialog.Builder(MainActivity.this).setMessage(localize("Открыть ссылку в браузере?"))
                            .setPositiveButton(localize("Открыть"), (d, w) -> startActivity(new Intent(Intent.ACTION_VIEW, url)))
                            .setNegativeButton(localize("Отмена"), null).show();
                return true;
            }
            @Override public void onPageFinished(WebView view, String url) {
                // Only hides the overlay when the page is visible, so a page that finishes while a
                // check has hidden the WebView keeps the overlay shown.
                if (web.getVisibility() == View.VISIBLE) status.setVisibility(View.GONE);
                CookieManager.getInstance().flush();
            }
            // Subresource failures are ignored; only a failing main document opens the connection
            // dialog.
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) connectionError();
            }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                // Statuses of 400 or above on the main document count as a connection failure.
                if (request.isForMainFrame() && response.getStatusCode() >= 400) connectionError();
            }
            // Every certificate error cancels the load and only changes the status text.
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel(); status.setText(localize("Ошибка сертификата"));
            }
        });
        server = getPreferences(MODE_PRIVATE).getString("server", DEFAULT_SERVER);
        // An old local server address is replaced by the default one.
        if ("http://192.168.0.114:8000".equals(server)) {
            server = DEFAULT_SERVER;
            getPreferences(MODE_PRIVATE).edit().putString("server", server).apply();
        }
        // Stays hidden until checkVersion accepts the release and calls loadUrl.
        web.setVisibility(View.INVISIBLE);
        // Downloads started by the page are handed to another app as a view intent.
        web.setDownloadListener((url, agent, disposition, mime, length) ->
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
    }

    /**
     * Converts dp to pixels with the display density, e.g. 16 at density 2.0 gives 32.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private void loadGame() {
        checkVersion();
    }

    /**
     * getResponseCode sends the request, so callers can read the body at once; any status other
     * than 200, including redirects (which are not followed), disconnects and throws IOException.
     */
    private HttpURLConnection connection(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(20000);
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Cache-Control", "no-cache, no-store");
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP response");
        }
        return connection;
    }

    private void checkVersion() {
        if (downloading) return;
        // The server is copied so the thread keeps using the address in effect when the check
        // started.
        final int generation = ++checkGeneration; final String server = this.server;
        // Hides any running page and shows the overlay until the check settles.
        web.stopLoading(); web.setVisibility(View.INVISIBLE);
        status.setVisibility(View.VISIBLE); status.setText(localize("Проверка версии…"));
        if (versionDialog != null) { versionDialog.dismiss(); versionDialog = null; }
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                ContentStore store = new ContentStore(getApplicationContext());
                // The timestamp query makes each release request URL unique.
                connection = connection(server + "/android-release.json?check=" + System.currentTimeMillis());
                JSONObject release;
                try (InputStream input = connection.getInputStream()) {
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096]; int count;
                    while ((count = input.read(buffer)) != -1) { data.write(buffer, 0, count);
                        // Stops reading after 64 KiB so a huge response cannot fill memory.
                        if (data.size() > 65536) throw new IOException("Invalid release"); }
                    release = new JSONObject(data.toString("UTF-8"));
                }
                finally { connection.disconnect(); }
                // getInt and getString throw when a field is missing or has the wrong type, which
                // leads to the retry dialog.
                int latest = release.getInt("version_code"), minimum = release.getInt("minimum_version_code"); String path = release.getString("apk_path"), hash = release.getString("sha256");
                // Requires positive codes with minimum ≤ latest, a path of the form
                // /downloads/name.apk and a 64-character lowercase hex hash; e.g. minimum 130 with
                // latest 127 is rejected.
                if (latest < 1 || minimum < 1 || minimum > latest || !path.matches("/downloads/[A-Za-z0-9._-]+\\.apk") || !hash.matches("[a-f0-9]{64}")) throw new IOException("Invalid release");
                // The store is synced only when this build is still allowed, and on this
                // background thread before the UI switches to the page.
                if (VERSION_CODE >= minimum) { runOnUiThread(() -> { if (generation == checkGeneration) status.setText(localize("Обновление файлов игры…")); }); store.sync(server); }
                runOnUiThread(() -> { if (isFinishing() || generation != checkGeneration) return;
                    // A build below the minimum gets the update dialog; otherwise the synced store
                    // starts serving requests and the start page loads with a timestamp query.
                    if (VERSION_CODE < minimum) { pendingRelease = release; showUpdate(); }
                    else { pendingRelease = null; content = store; web.setVisibility(View.VISIBLE); status.setText(localize("Подключение…")); web.loadUrl(this.server + "/native-start125.html?launch=" + System.currentTimeMillis()); } });
            } catch (Exception error) {
                // Any failure, whether network, size limit, JSON or validation, ends here and
                // shows a dialog that cannot be cancelled, offering retry, a server change or
                // closing the app.
                runOnUiThread(() -> { if (isFinishing() || generation != checkGeneration) return; status.setText(localize("Версия не проверена"));
                    versionDialog = new AlertDialog.Builder(this).setTitle(localize("Не удалось проверить обновление"))
                            .setMessage(localize("Для запуска игры нужно проверить актуальную версию. Проверьте интернет и повторите попытку."))
                            .setPositiveButton(localize("Повторить"), (d, w) -> checkVersion())
                            .setNeutralButton(localize("Сервер"), (d, w) -> configure())
                            .setNegativeButton(localize("Закрыть"), (d, w) -> finish()).setCancelable(false).create();
                    versionDialog.show(); });
            }
        }, "version-check").start();
    }

    /**
     * Reads pendingRelease, so it must only run after a check has set it.
     */
    private void showUpdate() {
        status.setText(localize("Требуется обновление"));
        versionDialog = new AlertDialog.Builder(this).setTitle(localize("Доступна версия ") + pendingRelease.optString("version_name"))
                .setMessage(localize("Чтобы продолжить игру, установите актуальную версию. Аккаунт и прогресс сохранятся."))
                .setPositiveButton(localize("Скачать и установить"), (d, w) -> downloadUpdate())
                .setNegativeButton(localize("Закрыть"), (d, w) -> finish())
                .setCancelable(false).create();
        versionDialog.show();
    }

    /**
     * Writes two lowercase hex digits per byte, masking with 255 so negative bytes don't
     * sign-extend: byte -1 gives "ff", in the form the release hash must have.
     */
    private static String digest(byte[] bytes) { StringBuilder output = new StringBuilder(); for (byte value : bytes) output.append(String.format(Locale.ROOT, "%02x", value & 255)); return output.toString(); }

    private void downloadUpdate() {
        if (downloading || pendingRelease == null) return;
        // The generation is captured without being incremented; results are shown only if no later
        // check or onDestroy has changed it.
        downloading = true; final JSONObject release = pendingRelease; final String server = this.server; final int generation = checkGeneration;
        status.setText(localize("Загрузка обновления…"));
        new Thread(() -> {
            // Data is written to a temporary name first, so update.apk only ever holds a complete,
            // verified file.
            HttpURLConnection connection = null; File tempFile = new File(getCacheDir(), "update.partial");
            try {
                connection = connection(server + release.getString("apk_path"));
                MessageDigest hash = MessageDigest.getInstance("SHA-256");
                try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(tempFile)) {
                    byte[] buffer = new byte[16384]; int count; long total = 0;
                    // Hashes while streaming and aborts past 100,000,000 bytes.
                    while ((count = input.read(buffer)) != -1) { total += count; if (total > 100000000L) throw new IOException("Oversized APK"); hash.update(buffer, 0, count); output.write(buffer, 0, count); }
                } finally { connection.disconnect(); }
                // A mismatch with the release's sha256 discards the file through the catch block.
                if (!digest(hash.digest()).equals(release.getString("sha256"))) throw new IOException("APK checksum");
                File apk = new File(getCacheDir(), "update.apk");
                // Any earlier update.apk is removed before the verified file is renamed into
                // place.
                if (apk.exists() && !apk.delete()) throw new IOException("Previous update"); if (!tempFile.renameTo(apk)) throw new IOException("Save update");
                // downloading is cleared on the UI thread whether or not installation continues.
                runOnUiThread(() -> { downloading = false; if (!isFinishing() && generation == checkGeneration) installUpdate(); });
            } catch (Exception error) {
                // Removes the partial file after any failure.
                tempFile.delete();
                runOnUiThread(() -> { downloading = false; if (!isFinishing() && generation == checkGeneration) {
                    versionDialog = new AlertDialog.Builder(this).setTitle(localize("Обновление не загружено"))
                        .setMessage(localize("Проверьте интернет и свободное место. Игра откроется после установки актуальной версии."))
                        .setPositiveButton(localize("Повторить"), (d, w) -> checkVersion())
                        .setNegativeButton(localize("Закрыть"), (d, w) -> finish()).setCancelable(false).create();
                    versionDialog.show(); } });
            }
        }, "apk-update").start();
    }

    private void installUpdate() {
        // Any exception while starting the installer falls back to the update dialog.
        try {
            // From Android O onward the app needs the install-unknown-apps permission; the
            // settings screen returns through request code 124.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
                versionDialog = new AlertDialog.Builder(this).setTitle(localize("Разрешите установку обновления"))
                        .setMessage(localize("В настройках Android разрешите этому приложению устанавливать обновления, затем вернитесь в игру."))
                        .setPositiveButton(localize("Настройки"), (d, w) -> startActivityForResult(
                                new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())), 124))
                        .setNegativeButton(localize("Закрыть"), (d, w) -> finish())
                        .setCancelable(false).create();
                versionDialog.show(); return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The installer reads update.apk through a content URI under this package's .updates
            // authority, with a read grant.
            intent.setDataAndType(Uri.parse("content://" + getPackageName() + ".updates/update.apk"), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); startActivity(intent);
        } catch (Exception error) { showUpdate(); }
    }
    /**
     * Retries installation after the settings screen regardless of the result code, so the
     * permission check runs again.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) { super.onActivityResult(request, result, data); if (request == 124) installUpdate(); }

    /**
     * Retry goes through loadGame and so repeats the whole version check rather than just
     * reloading the page.
     */
    private void connectionError() {
        status.setText(localize("Нет связи · проверьте интернет"));
        new AlertDialog.Builder(this)
                .setTitle(localize("Сервер недоступен"))
                .setMessage(localize("Проверьте подключение к интернету и адрес сервера.\n\n") + server)
                .setPositiveButton(localize("Повторить"), (d, w) -> loadGame())
                .setNeutralButton(localize("Адрес сервера"), (d, w) -> configure())
                .setNegativeButton(localize("Закрыть"), null).show();
    }

    private void configure() {
        final EditText input = new EditText(this);
        input.setSingleLine(true); input.setText(server);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(localize("Сервер игры"))
                .setMessage(localize("Публичный сервер работает через интернет. Для локального сервера можно указать адрес компьютера в вашей Wi-Fi сети."))
                .setView(input)
                .setPositiveButton(localize("Подключиться"), null)
                .setNegativeButton(localize("Отмена"), null)
                .create();
        // The positive button gets its listener after show so invalid input can keep the dialog
        // open; the builder's default handler would dismiss it.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String typed = input.getText().toString().trim();
            if (!typed.contains("://")) typed = "https://" + typed;
            Uri uri = Uri.parse(typed);
            if (!("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) || uri.getHost() == null
                    || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null
                    || uri.getPath() != null && !uri.getPath().isEmpty() && !"/".equals(uri.getPath())) {
                input.setError(localize("Например: https://203.0.113.10")); return;
            }
            String address = typed.replaceAll("/+$", "");
            // Clears history only when the address changes, so back navigation cannot return to
            // pages from the old server.
            if (!address.equals(server)) {
                web.stopLoading(); web.clearHistory();
            }
            server = address;
            getPreferences(MODE_PRIVATE).edit().putString("server", server).apply();
            dialog.dismiss(); loadGame();
        }));
        dialog.show();
    }

    @Override public void onBackPressed() {
        // Boolean(...) makes the callback receive "true" only when the page's handler exists and
        // reports the back press as handled; otherwise the user is asked to close.
        web.evaluateJavascript("Boolean(window.PortraitAndroid120 && window.PortraitAndroid120.back())", value -> {
            if (!"true".equals(value)) {
                new AlertDialog.Builder(this).setMessage(localize("Закрыть игру?"))
                        .setPositiveButton(localize("Закрыть"), (d, w) -> finish())
                        .setNegativeButton(localize("Остаться"), null).show();
            }
        });
    }
    @Override protected void onSaveInstanceState(Bundle state) {
        // Lets the WebView state be saved into the same bundle before the superclass writes its
        // own.
        web.saveState(state); super.onSaveInstanceState(state);
    }
    /**
     * Flushes cookies on pause so the session persists if the process is killed.
     */
    @Override protected void onPause() { web.onPause(); CookieManager.getInstance().flush(); super.onPause(); }
    /**
     * Each resume repeats the version check, so returning from settings or the installer
     * re-validates the build.
     */
    @Override protected void onResume() { super.onResume(); if (web != null) { web.onResume(); checkVersion(); } }
    @Override protected void onDestroy() {
        // Bumping the generation makes callbacks from unfinished threads return without touching
        // destroyed views.
        checkGeneration++;
        if (versionDialog != null) versionDialog.dismiss();
        web.stopLoading(); root.removeView(web); web.destroy(); super.onDestroy();
    }
    /**
     * Methods marked with JavascriptInterface are callable from page scripts, on a thread other
     * than the UI thread.
     */
    public final class GameLanguageBridge {
        @JavascriptInterface public String getLanguage() { return language(); }

        /**
         * Only ru, en and pl are stored; any other value is ignored and the previous choice stays.
         */
        @JavascriptInterface public void setLanguage(String requested) {
            if ("ru".equals(requested) || "en".equals(requested) || "pl".equals(requested)) getPreferences(MODE_PRIVATE).edit().putString("language131", requested).apply();
        }
    }
}
