/*
 * Stand-in for the app's servers (admin.sportsapp.example, strong8ksports.top, envivo.evaulthub.com,
 * hls.lshls.st, *.zicotv.cc, apk.sportsapp.example): one HTTPS server on this machine's port 443.
 * The JVM maps those host names to 127.0.0.1 (-Djdk.net.hosts.file=stubs/standin/hosts) and trusts its
 * certificate (-Djavax.net.ssl.trustStore=stubs/standin/stand-in.p12, password stand-in).
 * Files come from stubs/standin/www/<host>/<path>; "{now+90m}" in a .json file becomes that instant.
 * System properties steer a run: standin.overlay (a folder searched before www), standin.down
 * (comma-separated host/path entries answered with 503) and standin.telemetry (the log of posted events).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.time.Instant;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every request goes to handle, which tries in order: the down list, a telemetry post, a resolve
 * lookup, the channel API, then plain files through file() and text(). The first case that applies
 * answers the request.
 */
public final class StandInServer {
    private static final String DIR = "stubs/standin/";
    /**
     * Matches marks such as {now+90m} or {now-5m}; group 1 is the signed minute count, which
     * Long.parseLong accepts with either sign.
     */
    private static final Pattern NOW = Pattern.compile("\\{now([+-]\\d+)m\\}");

    private StandInServer() {}

    /** Starts the server once per JVM; later calls, from any class loader, find it running. */
    public static synchronized void start() throws Exception {
        // The server object is kept in system properties, which every class loader in the JVM
        // shares, so a second start returns here instead of binding port 443 again.
        if (System.getProperties().get("standin.server") != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(DIR + "stand-in.p12")) { keys.load(in, "stand-in".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, "stand-in".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and random source let JSSE pick its defaults; the server only
        // presents its own key.
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", StandInServer::handle);
        // A cached pool handles each exchange on its own thread, so a slow file transfer does not
        // hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.getProperties().put("standin.server", server);
    }

    private static void handle(HttpExchange x) {
        try {
            // The port is cut off the Host header, so "host:443" becomes "host", and host plus
            // path then matches the folder layout and the standin.down entries. A missing Host
            // header throws here and ends as a 500.
            String host = x.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", ""), path = x.getRequestURI().getPath();
            String query = x.getRequestURI().getQuery() == null ? "" : x.getRequestURI().getQuery();
            // Entries are compared whole, so each must be host followed by path exactly, with no
            // scheme or query; unset, nothing is down.
            if (Arrays.asList(System.getProperty("standin.down", "").split(",")).contains(host + path)) { send(x, 503, "down".getBytes()); return; }
            if (path.equals("/app-test/telemetry.php") && "POST".equals(x.getRequestMethod())) {
                // Newlines become spaces so that each posted event is one line of the log, which
                // is created on first write and appended to after that.
                String event = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).replace('\n', ' ');
                Files.writeString(new File(System.getProperty("standin.telemetry", "target/stand-in-telemetry.log")).toPath(), event + "\n",
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                send(x, 200, "{\"ok\":true}".getBytes());
                return;
            }
            byte[] body;
            if (path.equals("/app-test/resolve.php")) {
                // The key is everything after a leading "id=". For example, ?id=abc returns the
                // object under "abc" in that host's resolve.json, and an unknown key gives null
                // and so a 404.
                JSONObject item = new JSONObject(text(host, "/app-test/resolve.json")).optJSONObject(query.replaceFirst("^id=", ""));
                body = item == null ? null : item.toString().getBytes(StandardCharsets.UTF_8);
            } else if (host.equals("envivo.evaulthub.com") && path.startsWith("/api/")) {
                // Within each pass, the play body is built before that channel's sources are
                // removed. A play path therefore gets only its channel's sources, and the catalog
                // path lists channels without them. A channel with no sources gives {}, since
                // org.json's put drops a null value.
                JSONObject catalog = new JSONObject(text(host, "/api/channels.json"));
                JSONArray channels = catalog.getJSONArray("channels");
                body = null;
                for (int i = 0; i < channels.length(); i++) {
                    JSONObject c = channels.getJSONObject(i);
                    if (path.equals("/api/channels/" + c.getString("id") + "/play"))
                        body = new JSONObject().put("sources", c.optJSONArray("sources")).toString().getBytes(StandardCharsets.UTF_8);
                    c.remove("sources");
                }
                // Any other /api/ path leaves body null, which gives a 404.
                if (path.equals("/api/catalog")) body = catalog.toString().getBytes(StandardCharsets.UTF_8);
            } else {
                // Under /media/, files are read from the folder "any" whatever the host. Other
                // .json files go through text() for their time marks, and everything else is sent
                // as raw bytes.
                File f = file(path.startsWith("/media/") ? "any" : host, path);
                body = f == null ? null : path.endsWith(".json") ? text(host, path).getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(f.toPath());
            }
            if (body == null) send(x, 404, "not found".getBytes());
            else {
                // Chosen by extension: HLS playlists, DASH manifests and APKs get their own types,
                // and everything else is labelled JSON.
                x.getResponseHeaders().set("Content-Type", path.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : path.endsWith(".mpd")
                        ? "application/dash+xml" : path.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/json");
                send(x, 200, body);
            }
        } catch (Exception e) {
            // Any failure becomes a 500 with the exception's text. If headers were already sent,
            // this send throws as well and is dropped.
            try { send(x, 500, String.valueOf(e).getBytes()); } catch (Exception ignored) {}
        }
    }

    private static File file(String host, String path) {
        // A path containing ".." gets null, which handle answers with a 404.
        if (path.contains("..")) return null;
        // The standin.overlay folder is tried before www, so a test can replace single files;
        // unset, only www is searched. Directories are never matches.
        for (String root : new String[] {System.getProperty("standin.overlay"), DIR + "www"}) {
            File f = root == null ? null : new File(root, host + path);
            if (f != null && f.isFile()) return f;
        }
        return null;
    }

    /** A .json document with its {now±Nm} marks turned into ISO instants. */
    private static String text(String host, String path) throws Exception {
        File f = file(host, path);
        if (f == null) throw new Exception("no " + host + path);
        // For example, {now+90m} becomes the instant 90 × 60 000 = 5 400 000 ms after the clock,
        // written by Instant.toString. Its output contains no $ or \, so appendReplacement takes
        // it literally.
        Matcher m = NOW.matcher(Files.readString(f.toPath()));
        StringBuffer out = new StringBuffer();
        // The clock is read once, so every mark in one file shares the same base time.
        long now = System.currentTimeMillis();
        while (m.find()) m.appendReplacement(out, Instant.ofEpochMilli(now + Long.parseLong(m.group(1)) * 60_000).toString());
        return m.appendTail(out).toString();
    }

    private static void send(HttpExchange x, int code, byte[] body) throws Exception {
        // The body length is sent as a fixed Content-Length, but an empty body goes out chunked,
        // because HttpExchange treats 0 as unknown length.
        x.sendResponseHeaders(code, body.length);
        try (var out = x.getResponseBody()) { out.write(body); }
    }
}
