// Stand-in for the game's own backend / version-CDN servers: one small program on this machine that
// computes its answers from the requests and keeps its state in memory.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The game's servers for tests and manual runs: the SDK backend (/v1, pages, images) on 127.0.0.1:PORT
 * (default 18080), and the launch hosts on :80 and :443: https://cdn.game.example (update zips) and
 * https://backend.game.example (version check). Every listener answers every path.
 * One instance per JVM, started by {@link #ensureStarted()} and shared by the tests.
 */
public final class StubServer {
    public static final int DEFAULT_PORT = 18080;
    public static final String VERSION_PATH = "/index.php/wxgame/game_server_hg/getVersion";

    private static final Pattern ZIP = Pattern.compile("/client/main/game(\\d{1,9})\\.zip");
    private static final Pattern PAGE = Pattern.compile("/pages/([a-z-]+)\\.html");
    private static final Pattern IMAGE = Pattern.compile("/images/(\\d{1,4})\\.png");
    private static final Map<String, String> PAGE_TITLES = Map.ofEntries(
            Map.entry("bhmt", "Customer Center"), Map.entry("fb-app-fans", "Fan Page (app)"),
            Map.entry("fb-web-fans", "Fan Page"), Map.entry("game-manual", "Game Manual"),
            Map.entry("privacy", "Privacy Policy"), Map.entry("protocol", "Terms of Service"),
            Map.entry("policy", "Operation Policy"), Map.entry("refund", "Refund Terms"),
            Map.entry("strategy", "Operation Strategy"), Map.entry("event", "Event"),
            Map.entry("notice", "Notice"), Map.entry("shop", "Shop"));
    private static final int[] COLOURS = {0xE53935, 0x43A047, 0x1E88E5, 0xFDD835, 0x8E24AA, 0x00ACC1, 0xFB8C00};
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static StubServer instance;
    private static final boolean verbose = Boolean.getBoolean("stub.verbose");

    private final int port;
    private final BackendApi api;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });
    private final Map<Integer, byte[]> images = new ConcurrentHashMap<>();
    private boolean launchHosts;
    private volatile int version = 1;
    private volatile boolean escapeEntry;
    private volatile String failing;
    private final List<String> zipRequests = new CopyOnWriteArrayList<>();

    private StubServer(int port) {
        this.port = port;
        this.api = new BackendApi("http://127.0.0.1:" + port);
    }

    /** The shared instance with the backend on 18080 and the launch hosts on :80/:443, started on first call. */
    public static StubServer ensureStarted() {
        return start(DEFAULT_PORT, true);
    }

    /**
     * Starts what is not yet running and returns the shared instance: the backend on {@code port}, and with
     * {@code launchHosts} the listeners on :80 and :443 (key store: system property stub.keystore, default
     * target/stub-server.jks, password changeit). A second call with another port fails.
     */
    public static synchronized StubServer start(int port, boolean launchHosts) {
        try {
            if (instance == null) {
                StubServer server = new StubServer(port);
                server.listen(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
                instance = server;
            } else if (instance.port != port) {
                throw new IllegalStateException("stub server already runs on port " + instance.port);
            }
            if (launchHosts && !instance.launchHosts) {
                HttpsConfigurator tls = new HttpsConfigurator(sslContext());
                HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
                HttpsServer https;
                try {
                    https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
                } catch (IOException e) {
                    http.stop(0);
                    throw e;
                }
                https.setHttpsConfigurator(tls);
                instance.listen(http);
                instance.listen(https);
                instance.launchHosts = true;
            }
            return instance;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("stub server key store", e);
        }
    }

    private void listen(HttpServer server) {
        server.createContext("/", this::serve);
        server.setExecutor(executor);
        server.start();
    }

    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        char[] password = "changeit".toCharArray();
        File file = new File(System.getProperty("stub.keystore", "target/stub-server.jks"));
        KeyStore keys = KeyStore.getInstance(file, password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    // settings

    /** The value of the bbg_server_ip setting for this server, e.g. http://127.0.0.1:18080/v1. */
    public String getBaseUrl() { return "http://127.0.0.1:" + port + "/v1"; }
    /** N in getVersion's {"ver": N}; default 1. */
    public void setVersion(int version) { this.version = version; }
    /** Adds the entry "../escape.txt" (outside the unzip folder) to every update zip. */
    public void setEscapeEntry(boolean escapeEntry) { this.escapeEntry = escapeEntry; }
    /** The notice every login answer carries; "" (the default) for none. */
    public void setLoginNotice(String notice) { api.loginNotice = notice == null ? "" : notice; }
    /** Requests whose path starts with this are answered 503, as by a server that is down; null for none. */
    public void setFailing(String pathPrefix) { this.failing = pathPrefix; }
    /** Forgets users, orders, roles and complaints and restores the default settings (ids keep counting). */
    public void reset() {
        api.reset();
        version = 1;
        escapeEntry = false;
        failing = null;
        zipRequests.clear();
    }

    // state, read-only copies

    public List<User> users() { return api.users(); }
    public User userByToken(String token) {
        return users().stream().filter(u -> token != null && token.equals(u.getToken())).findFirst().orElse(null);
    }
    public List<Order> orders() { return api.orders(); }
    public Order order(String orderNum) {
        return orders().stream().filter(o -> o.getOrderNum().equals(orderNum)).findFirst().orElse(null);
    }
    /** The last role of every user that submitted one. */
    public List<Role> roles() {
        return users().stream().map(User::getRole).filter(r -> r != null).collect(Collectors.toList());
    }
    public List<Complaint> complaints() { return api.complaints(); }
    /** A question's replies (support's automatic first reply), without the question itself. */
    public List<Reply> replies(long complaintId) { return api.replies(complaintId); }
    /** The update zips asked for, as scheme://host/path, oldest first. */
    public List<String> zipRequests() { return List.copyOf(zipRequests); }

    // requests

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            byte[] request = exchange.getRequestBody().readAllBytes();
            if (verbose) System.out.println("stub-server: " + method + " " + exchange.getRequestURI());
            Matcher m;
            String failingPrefix = failing;
            if (failingPrefix != null && path.startsWith(failingPrefix)) {
                send(exchange, 503, "text/plain", "service unavailable");
            } else if (path.startsWith("/v1/")) {
                JsonObject answer = api.handle(method, path, token(exchange), body(request));
                if (answer == null) send(exchange, 404, "text/plain", "no such endpoint");
                else send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(answer));
            } else if (!method.equals("GET")) {
                send(exchange, 405, "text/plain", "method not allowed");
            } else if (path.equals(VERSION_PATH)) {
                if ("16".equals(query(exchange, "pf_id"))) {
                    send(exchange, 200, "application/json", "{\"ver\":" + version + "}");
                } else {
                    send(exchange, 404, "text/plain", "unknown pf_id");
                }
            } else if ((m = ZIP.matcher(path)).matches()) {
                zipRequests.add((exchange instanceof HttpsExchange ? "https://" : "http://")
                        + exchange.getRequestHeaders().getFirst("Host") + path);
                send(exchange, 200, "application/zip", gameZip(Integer.parseInt(m.group(1))));
            } else if ((m = PAGE.matcher(path)).matches() && PAGE_TITLES.containsKey(m.group(1))) {
                send(exchange, 200, "text/html; charset=utf-8", page(PAGE_TITLES.get(m.group(1))));
            } else if ((m = IMAGE.matcher(path)).matches()) {
                byte[] png = images.computeIfAbsent(Integer.parseInt(m.group(1)), StubServer::png);
                send(exchange, 200, "image/png", png);
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /** The Authorization header's token, "" without one. */
    private static String token(HttpExchange exchange) {
        String value = exchange.getRequestHeaders().getFirst("Authorization");
        return value == null ? "" : value.trim();
    }

    /** The request's JSON object, or an empty one for no body or another kind of body. */
    private static JsonObject body(byte[] request) {
        try {
            JsonElement json = JsonParser.parseString(new String(request, StandardCharsets.UTF_8));
            return json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) return null;
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (URLDecoder.decode(kv[0], StandardCharsets.UTF_8).equals(name)) {
                return kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        send(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    // generated content

    /** The update package for version K: versions.json {"ver":K}, index.html and js/main.js. */
    private byte[] gameZip(int ver) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            if (escapeEntry) entry(zip, "../escape.txt", "outside the game folder\n");
            entry(zip, "versions.json", "{\"ver\":" + ver + "}");
            entry(zip, "index.html", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Game v" + ver
                    + "</title><script src=\"js/main.js\"></script></head><body></body></html>\n");
            zip.putNextEntry(new ZipEntry("js/"));
            zip.closeEntry();
            entry(zip, "js/main.js", "// game version " + ver + "\nvar GAME_VERSION = " + ver + ";\n");
        }
        return bytes.toByteArray();
    }

    private static void entry(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    private static String page(String title) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>\n<body><h1>"
                + title + "</h1><p>" + title + " page of the game's stand-in server.</p></body></html>\n";
    }

    /** A 320x180 PNG in one solid colour picked by n. */
    private static byte[] png(int n) {
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[320 * 180];
        Arrays.fill(pixels, COLOURS[n % COLOURS.length]);
        image.setRGB(0, 0, 320, 180, pixels, 0, 320);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }
}
