// Stands in for the four outside HTTPS servers the app calls (updates.example,
// meter-feedback.example, pay.hartiya.ru, www.ncei.noaa.gov): one server on 127.0.0.1:443 that
// answers by Host header from target/stubs/releases, stubs/release, stubs/accounts.txt and
// stubs/weather.csv. stubs/hosts and the trust store point the JVM here.
package ru.ixnora.meter.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Servers {
    /** Family service: id to {first token, owner's period}. */
    static final Map<String, String[]> family = new ConcurrentHashMap<>();

    /**
     * Starts the server once per JVM; later calls, from any sandbox, return at once. The server is
     * kept in the system properties under "stubs.server", which every sandbox shares.
     */
    public static synchronized void start() throws Exception {
        if (System.getProperties().containsKey("stubs.server")) return;
        char[] pass = "stubpass".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stubs/server.p12")) {
            keys.load(in, pass);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = null;
        // Another JVM's stand-in (a parallel build or start) may still hold the port: wait up to 30 s.
        for (int tries = 1; server == null; tries++) {
            try {
                server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 32);
            } catch (BindException busy) {
                if (tries == 60) throw busy;
                Thread.sleep(500);
            }
        }
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stub-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", Servers::handle);
        server.start();
        System.getProperties().put("stubs.server", server);
    }

    static void handle(HttpExchange x) throws IOException {
        try {
            String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":.*", "");
            String path = x.getRequestURI().getPath();
            Map<String, String> q = new HashMap<>();
            String raw = x.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            boolean get = x.getRequestMethod().equals("GET");
            Matcher apk = Pattern.compile("/v2/releases/([1-9][0-9]{0,8})\\.apk").matcher(path);
            if (host.equals("updates.example") && get && path.matches("/meter/v2/(latest|beta)\\.json"))
                send(x, 200, manifest().toString());
            else if (host.equals("updates.example") && get && apk.matches())
                release(x, Paths.get("target/stubs/releases", apk.group(1) + ".apk"));
            else if (host.equals("meter-feedback.example") && !get && path.equals("/updates/moy-dom/feedback"))
                family(x, new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            else if (host.equals("pay.hartiya.ru") && get && path.equals("/api/account/get"))
                send(x, 200, account(q.get("account_no")).toString());
            else if (host.equals("www.ncei.noaa.gov") && get && path.equals("/access/services/data/v1"))
                send(x, 200, weather(q).toString());
            else send(x, 404, "{}");
        } catch (Exception bad) {
            send(x, 400, "{}");
        } finally {
            x.close();
        }
    }

    static void send(HttpExchange x, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) x.getResponseBody().write(bytes);
    }

    /** The release that stubs/release/AndroidManifest.xml describes, as the channel manifest. */
    static JSONObject manifest() throws Exception {
        String xml = Files.readString(Paths.get("stubs/release/AndroidManifest.xml"));
        String code = attribute(xml, "android:versionCode");
        byte[] apk = Files.readAllBytes(Paths.get("target/stubs/releases", code + ".apk"));
        JSONArray notes = new JSONArray();
        for (String line : Files.readAllLines(Paths.get("stubs/release/notes.txt")))
            if (!line.isBlank() && !line.startsWith("#")) notes.put(line.trim());
        return new JSONObject().put("package", attribute(xml, "package")).put("code", Integer.parseInt(code))
                .put("version", attribute(xml, "android:versionName"))
                .put("sha256", Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(apk)))
                .put("notes", notes);
    }

    static String attribute(String xml, String name) {
        Matcher m = Pattern.compile("\\s" + name + "=\"([^\"]*)\"").matcher(xml);
        if (!m.find()) throw new IllegalStateException(name);
        return m.group(1);
    }

    /** The whole file, or with Range the bytes asked for (206), or 416 past the end. */
    static void release(HttpExchange x, Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            send(x, 404, "");
            return;
        }
        byte[] data = Files.readAllBytes(file);
        int from = 0, to = data.length - 1, status = 200;
        String range = x.getRequestHeaders().getFirst("Range");
        Matcher m = Pattern.compile("bytes=([0-9]{1,10})-([0-9]{0,10})").matcher(range == null ? "" : range);
        x.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        if (m.matches()) {
            from = Integer.parseInt(m.group(1));
            if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
            if (from > to) {
                x.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                x.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        x.sendResponseHeaders(status, to - from + 1);
        x.getResponseBody().write(data, from, to - from + 1);
    }

    /** notice-write keeps the owner's period for the id, notice-read returns it. */
    static void family(HttpExchange x, JSONObject request) throws Exception {
        String id = request.getString("id"), token = request.getString("token"), op = request.getString("op");
        if (!request.getString("feature").equals("family19")) throw new IllegalArgumentException();
        String[] entry = family.computeIfAbsent(id, key -> new String[]{token, ""});
        if (!entry[0].equals(token)) send(x, 403, "{\"ok\":false}");
        else if (op.equals("notice-write")) {
            entry[1] = request.getString("period");
            send(x, 200, "{\"ok\":true}");
        } else if (op.equals("notice-read"))
            send(x, 200, new JSONObject().put("ok", true).put("period", entry[1]).toString());
        else throw new IllegalArgumentException(op);
    }

    /** stubs/accounts.txt: "account amount" per line. */
    static JSONObject account(String number) throws Exception {
        for (String line : Files.readAllLines(Paths.get("stubs/accounts.txt"))) {
            String[] cell = line.trim().split("\\s+");
            if (!line.startsWith("#") && cell.length == 2 && cell[0].equals(number))
                return new JSONObject().put("exists", true).put("amount", Long.parseLong(cell[1]));
        }
        return new JSONObject().put("exists", false);
    }

    /** Daily rows of stubs/weather.csv for the station between startDate and endDate. */
    static JSONArray weather(Map<String, String> q) throws Exception {
        // Any dataset other than daily-summaries and any format other than json end in a 400 here,
        // while the NCEI data service also serves other datasets and formats such as csv.
        if (!"daily-summaries".equals(q.get("dataset")) || !"json".equals(q.get("format")))
            throw new IllegalArgumentException();
        List<String> lines = Files.readAllLines(Paths.get("stubs/weather.csv"));
        lines.removeIf(line -> line.startsWith("#"));
        String[] head = lines.get(0).split(",");
        List<String> types = List.of(q.get("dataTypes").split(","));
        JSONArray rows = new JSONArray();
        for (String line : lines.subList(1, lines.size())) {
            String[] cell = line.split(",");
            if (!cell[0].equals(q.get("stations")) || cell[1].compareTo(q.get("startDate")) < 0
                    || cell[1].compareTo(q.get("endDate")) > 0) continue;
            JSONObject row = new JSONObject().put("DATE", cell[1]).put("STATION", cell[0]);
            for (int i = 2; i < head.length; i++) if (types.contains(head[i])) row.put(head[i], cell[i]);
            rows.put(row);
        }
        return rows;
    }
}
