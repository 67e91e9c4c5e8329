// Stand-in for the game server (a small one of this project's, not the real server): serves
// /android-release.json, /game-content.json and every file of its folders by its path, with the
// release and the manifest computed from the files on disk when it starts.
// Alone: java stubs/com/telnotra/portrait/GameServer.java PORT VERSION_CODE MINIMUM_VERSION_CODE VERSION_NAME
package com.telnotra.portrait;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.stream.Stream;

public final class GameServer {
    /** The folders served when none are given: the stand-in's own site and the app's bundled game folder. */
    static final Path[] SITE = {Paths.get("stubs/site"), Paths.get("src/main/assets/game")};

    private final Map<String, Path> files = new TreeMap<>();
    private final HttpServer http;

    /** Serves the files of the roots, the first root holding a path winning; one of them holds downloads/NAME.apk. */
    public GameServer(int port, int versionCode, int minimumVersionCode, String versionName, Path... roots) throws Exception {
        for (Path root : roots) {
            try (Stream<Path> walk = Files.walk(root)) {
                walk.filter(Files::isRegularFile).forEach(file -> files.putIfAbsent(root.relativize(file).toString().replace('\\', '/'), file));
            }
        }
        String apk = null;
        StringJoiner entries = new StringJoiner(",", "{\"files\":{", "}}");
        for (Map.Entry<String, Path> file : files.entrySet()) {
            if (file.getKey().startsWith("downloads/")) {
                if (file.getKey().endsWith(".apk")) apk = file.getKey();
                continue;
            }
            String mime = URLConnection.guessContentTypeFromName(file.getKey());
            entries.add(String.format("\"%s\":{\"sha256\":\"%s\",\"size\":%d,\"mime\":\"%s\"}", file.getKey(),
                    sha256(file.getValue()), Files.size(file.getValue()), mime == null ? "application/octet-stream" : mime));
        }
        byte[] manifest = entries.toString().getBytes(StandardCharsets.UTF_8);
        byte[] release = String.format("{\"version_code\":%d,\"minimum_version_code\":%d,\"version_name\":\"%s\",\"apk_path\":\"/%s\",\"sha256\":\"%s\"}",
                versionCode, minimumVersionCode, versionName, apk, sha256(files.get(apk))).getBytes(StandardCharsets.UTF_8);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring(1);
            byte[] body = path.equals("android-release.json") ? release : path.equals("game-content.json") ? manifest
                    : files.containsKey(path) ? Files.readAllBytes(files.get(path)) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    static String sha256(Path file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file))) hex.append(String.format("%02x", value & 255));
        return hex.toString();
    }

    public static void main(String[] args) throws Exception {
        GameServer server = new GameServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]), args[3], SITE);
        System.out.println("Stand-in game server at http://127.0.0.1:" + server.port());
    }
}
