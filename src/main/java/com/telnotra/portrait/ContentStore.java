/*
 * Keeps a hash-named copy of a game's web files and serves them to a WebView. The constructor
 * creates the storage directory and loads the bundled manifest. sync fetches a remote manifest,
 * checks each entry, and skips files that are bundled with the same hash or already cached at the
 * declared size. It downloads the rest into files named by their SHA-256. Only a fully successful
 * sync sets active, which response reads to map same-origin requests to an asset or cached file.
 */
package com.telnotra.portrait;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

final class ContentStore {
    private final Context context;
    private final File directory;
    private final JSONObject bundled;
    /**
     * Volatile so a manifest published by sync on one thread is seen whole by response on another;
     * it stays null until the first sync completes, and response returns null until then.
     */
    private volatile JSONObject active;

    ContentStore(Context context) throws Exception {
        this.context = context;
        directory = new File(context.getFilesDir(), "game-content");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Content directory");
        try (InputStream input = context.getAssets().open("game-content.json")) {
            bundled = new JSONObject(read(input)).getJSONObject("files");
        }
    }

    /**
     * The size limit is checked after each chunk, so the buffer can pass 2,000,000 bytes by up to
     * one chunk before the read aborts.
     */
    private static String read(InputStream input) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = input.read(buffer)) != -1; ) {
            output.write(buffer, 0, count);
            if (output.size() > 2_000_000) throw new IOException("Manifest too large");
        }
        return output.toString("UTF-8");
    }

    private static HttpURLConnection open(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(30000);
        connection.setUseCaches(false);
        // Redirects are not followed, so any 3xx status fails the non-200 check below.
        connection.setInstanceFollowRedirects(false);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Content HTTP");
        }
        return connection;
    }

    /**
     * True when the bundled manifest lists the path with the same hash, letting the file come from
     * APK assets instead of the network.
     */
    private boolean embedded(String path, String sha) {
        return bundled.has(path) && sha.equals(bundled.optJSONObject(path).optString("sha256"));
    }

    void sync(String site) throws Exception {
        // The current time makes each manifest URL distinct.
        HttpURLConnection connection = open(site + "/game-content.json?check=" + System.currentTimeMillis());
        JSONObject manifest;
        try (InputStream input = connection.getInputStream()) {
            manifest = new JSONObject(read(input));
        } finally {
            connection.disconnect();
        }
        JSONObject files = manifest.getJSONObject("files");
        // index.html is required because response maps "/" to it.
        if (!files.has("index.html") || files.length() > 5000) throw new IOException("Invalid manifest");
        for (Iterator<String> entries = files.keys(); entries.hasNext(); ) {
            String path = entries.next();
            JSONObject entry = files.getJSONObject(path);
            String sha = entry.getString("sha256");
            long expected = entry.getLong("size");
            // One bad entry aborts the whole sync and leaves active unchanged; paths may not climb
            // out of the directory or start at root, and hashes must be 64 lowercase hex digits.
            if (!path.matches("[A-Za-z0-9_./-]+") || path.contains("..") || path.startsWith("/")
                    || !sha.matches("[a-f0-9]{64}") || expected < 0L || expected > 100_000_000L)
                throw new IOException("Invalid file");
            if (embedded(path, sha)) continue;
            File cached = new File(directory, sha);
            // A cached file is reused on a length match alone; its content is not rehashed.
            if (cached.isFile() && cached.length() == expected) continue;

            // Writing to a .partial file and renaming it means the hash-named file only appears
            // after verification.
            File temporary = new File(directory, sha + ".partial");
            HttpURLConnection download = open(site + "/" + path + "?content=" + sha);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0L;
            try (InputStream input = download.getInputStream();
                    OutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[16384];
                for (int count; (count = input.read(buffer)) != -1; ) {
                    total += count;
                    // With a declared size of 1000, the chunk that pushes the total past 1000
                    // throws at once.
                    if (total > expected) throw new IOException("File size");
                    digest.update(buffer, 0, count);
                    output.write(buffer, 0, count);
                }
            } finally {
                download.disconnect();
            }
            StringBuilder actual = new StringBuilder();
            // Masking with 255 turns a signed byte such as -1 into ff, producing the lowercase hex
            // form used in the manifest.
            for (byte value : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 255));
            // A body shorter than declared fails here through the total check.
            if (total != expected || !actual.toString().equals(sha)) {
                temporary.delete();
                throw new IOException("File checksum");
            }
            if (!temporary.renameTo(cached)) throw new IOException("Save content");
        }
        active = files;
    }

    WebResourceResponse response(Uri request, String site) {
        try {
            Uri origin = Uri.parse(site);
            JSONObject files = active;
            // Requests to any other scheme, host or port get null.
            if (files == null || !origin.getScheme().equals(request.getScheme())
                || !origin.getHost().equals(request.getHost()) || origin.getPort() != request.getPort()) return null;

            String path = request.getPath();
            // "/js/app.js" becomes "js/app.js", matching the manifest keys.
            String asset = path.equals("/") ? "index.html" : path.substring(1);
            JSONObject entry = files.optJSONObject(asset);
            if (entry == null) return null;

            String sha = entry.getString("sha256");
            InputStream stream = embedded(asset, sha)
                ? context.getAssets().open("game/" + asset)
                : new FileInputStream(new File(directory, sha));
            return new WebResourceResponse(entry.getString("mime"), "UTF-8", HttpURLConnection.HTTP_OK, "OK",
                Collections.singletonMap("Cache-Control", "no-store"), stream);
        } catch (Exception ignored) {
            return null;
        }
    }
}
