/*
 * Stand-in for the app's content server (the TourML publishing server and its BLE configuration
 * API, which can't be had here). A small HTTP server on the JDK's com.sun.net.httpserver that
 * answers the requests the app makes, from files in a data folder only:
 *
 *   GET /test                                   200 "OK" (server check)
 *   GET /<path>[?query]                         data/<path>, or data/<path>.xml when that exists:
 *                                               /app/<appId> is data/app/<appId>.xml, a TourRef path
 *                                               tours/<id> is data/tours/<id>.xml, /media/<name> is
 *                                               an asset file. The query string (versionID) is ignored.
 *   GET  [...]/projects/{p}/sites/{s}/zones     data/ble/zones.json    (also beacons, triggers?platform=)
 *   POST [...]/projects/{p}/sites/{s}/beacons/batteries and .../beacons/serials
 *                                               a JSON array body, kept in memory (getBlePosts); answers []
 *
 * Anything else gets 404. XML files name their URIs with the base http://127.0.0.1:8787/; when the
 * server listens on another port it writes its own base into the XML it serves, so the app
 * downloads the assets from it. Asset files are sent as they are, with Content-Length = file size.
 *
 * Port: constructor argument, or first command-line argument, or system property
 * content.server.port (default 8787); 0 picks a free port (see getPort()). Data folder: constructor
 * argument, or second command-line argument, or system property content.server.data (default
 * stubs/server/data). Run alone with:
 *   java stubs/server/java/com/aldenor/stubs/server/ContentServer.java [port] [dataDir]
 */
package com.aldenor.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentServer {

    public static final int DEFAULT_PORT = 8787;
    /** The base URI written in the sample data. */
    public static final String DATA_BASE_URI = "http://127.0.0.1:" + DEFAULT_PORT + "/";

    private static final Pattern BLE_PATH = Pattern.compile(
            "(?:/.*)?/projects/([^/]+)/sites/([^/]+)/(zones|beacons|triggers|beacons/batteries|beacons/serials)/?");

    /** One BLE post the server kept: kind is "batteries" or "serials"; body is the JSON array sent. */
    public static final class BlePost {
        public final String kind;
        public final String projectId;
        public final String siteId;
        public final String body;

        BlePost(String kind, String projectId, String siteId, String body) {
            this.kind = kind;
            this.projectId = projectId;
            this.siteId = siteId;
            this.body = body;
        }

        @Override
        public String toString() {
            return kind + " " + projectId + "/" + siteId + " " + body;
        }
    }

    private final int requestedPort;
    private final File dataDir;
    private final List<BlePost> blePosts = new CopyOnWriteArrayList<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    public ContentServer(int port, File dataDir) {
        this.requestedPort = port;
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("content.server.port", DEFAULT_PORT);
        File data = new File(args.length > 1 ? args[1] : System.getProperty("content.server.data", "stubs/server/data"));
        final ContentServer contentServer = new ContentServer(port, data);
        contentServer.start();
        Runtime.getRuntime().addShutdownHook(new Thread(contentServer::stop));
        System.out.println("Content server on " + contentServer.getBaseUri() + " serving " + data.getAbsolutePath());
    }

    public synchronized void start() throws IOException {
        if (!dataDir.isDirectory()) {
            throw new IOException("No data folder: " + dataDir.getAbsolutePath());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The port it listens on once started (the requested one before). */
    public synchronized int getPort() {
        return server != null ? server.getAddress().getPort() : requestedPort;
    }

    public String getBaseUri() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public File getDataDir() {
        return dataDir;
    }

    /** The BLE battery and serial-number posts received, oldest first. */
    public List<BlePost> getBlePosts() {
        return Collections.unmodifiableList(new ArrayList<>(blePosts));
    }

    /** Every request received, as "METHOD /path?query", oldest first. */
    public List<String> getRequests() {
        return Collections.unmodifiableList(new ArrayList<>(requests));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
            String path = exchange.getRequestURI().getPath().replaceAll("/{2,}", "/");
            String query = exchange.getRequestURI().getRawQuery();
            requests.add(method + " " + path + (query != null ? "?" + query : ""));

            Matcher ble = BLE_PATH.matcher(path);
            if (ble.matches()) {
                handleBle(exchange, method, ble.group(1), ble.group(2), ble.group(3));
            } else if (!method.equals("GET") && !method.equals("HEAD")) {
                sendText(exchange, 405, "Method not allowed");
            } else if (path.equals("/test")) {
                sendText(exchange, 200, "OK");
            } else {
                File file = resolve(path);
                if (file == null) {
                    sendText(exchange, 404, "Not found");
                } else {
                    sendFile(exchange, file);
                }
            }
        } catch (RuntimeException e) {
            sendText(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private void handleBle(HttpExchange exchange, String method, String project, String site, String call) throws IOException {
        if (call.startsWith("beacons/")) {
            if (!method.equals("POST")) {
                sendText(exchange, 405, "Method not allowed");
                return;
            }
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).trim();
            if (!body.startsWith("[") || !body.endsWith("]")) {
                sendText(exchange, 400, "A JSON array is expected");
                return;
            }
            blePosts.add(new BlePost(call.substring("beacons/".length()), project, site, body));
            send(exchange, 200, "application/json; charset=utf-8", "[]".getBytes(StandardCharsets.UTF_8));
        } else if (!method.equals("GET") && !method.equals("HEAD")) {
            sendText(exchange, 405, "Method not allowed");
        } else {
            File file = new File(new File(dataDir, "ble"), call + ".json");
            if (file.isFile()) {
                sendFile(exchange, file);
            } else {
                sendText(exchange, 404, "Not found");
            }
        }
    }

    /** The file for a URL path, inside the data folder only, or null. */
    private File resolve(String path) throws IOException {
        String relative = path.startsWith("/") ? path.substring(1) : path;
        if (relative.isEmpty()) {
            return null;
        }
        String root = dataDir.getCanonicalPath() + File.separator;
        for (File candidate : new File[] {new File(dataDir, relative), new File(dataDir, relative + ".xml")}) {
            if (candidate.isFile() && candidate.getCanonicalPath().startsWith(root)) {
                return candidate;
            }
        }
        return null;
    }

    private void sendFile(HttpExchange exchange, File file) throws IOException {
        String type = contentType(file);
        if (type.startsWith("application/xml") && getPort() != DEFAULT_PORT) {
            String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            send(exchange, 200, type, xml.replace(DATA_BASE_URI, getBaseUri()).getBytes(StandardCharsets.UTF_8));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        long length = file.length();
        if (exchange.getRequestMethod().equalsIgnoreCase("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", Long.toString(length));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, length == 0 ? -1 : length);
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private static String contentType(File file) throws IOException {
        String name = file.getName().toLowerCase(Locale.ROOT);
        String extension = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
        switch (extension) {
            case "xml": return "application/xml; charset=utf-8";
            case "json": return "application/json; charset=utf-8";
            case "html": case "htm": return "text/html; charset=utf-8";
            case "txt": case "srt": return "text/plain; charset=utf-8";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "wav": return "audio/wav";
            case "mp3": return "audio/mpeg";
            case "mp4": return "video/mp4";
            case "gpx": return "application/gpx+xml";
            case "zip": return "application/zip";
            default: break;
        }
        // Zip assets are served without ".zip" (the app unpacks them into a folder named after the
        // URI's last segment): recognise them by their signature.
        byte[] head = new byte[4];
        try (InputStream in = Files.newInputStream(file.toPath())) {
            int n = in.read(head);
            if (n == 4 && head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4) {
                return "application/zip";
            }
        }
        return "application/octet-stream";
    }

    private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (exchange.getRequestMethod().equalsIgnoreCase("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
