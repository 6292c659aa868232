// Replacement for the school portal's API and its release-manifest host, which can't be had here;
// see README.md. It serves over HTTPS what BackgroundSyncTransfer and ApkUpdateChecker call, keeps
// what it receives under its folder, and answers from that state.
package com.zalrenia.portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class PortalReplacement implements AutoCloseable {
    /** A portal session: whose it is and until when (seconds since the epoch). */
    public static final class Session {
        final long userId;
        final long expiresAt;
        final String csrf;

        public Session(long userId, long lifetimeSeconds) {
            this.userId = userId;
            this.expiresAt = System.currentTimeMillis() / 1000 + lifetimeSeconds;
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            this.csrf = hex(random);
        }
    }

    private final HttpsServer server;
    private final File root;
    private final File manifest;
    /** Session token to session; the caller may end one by removing it. */
    private final Map<String, Session> sessions;
    private final Map<String, JSONObject> uploads = new ConcurrentHashMap<>();
    private final Map<String, Long> revisions = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(1000);

    public PortalReplacement(int port, File root, File manifest, Map<String, Session> sessions)
            throws Exception {
        this.root = root;
        this.manifest = manifest;
        this.sessions = sessions;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
        server.start();
    }

    /** TLS with the replacement's own certificate (the build makes it; see pom.xml). */
    public static SSLContext tls() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("portal.keystore"))) {
            keys.load(in, "portal".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, "portal".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keyManagers.getKeyManagers(), null, null);
        return tls;
    }

    /** The folder that holds what the replacement received. */
    public File root() {
        return root;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod()) && "/edu/portal/downloads/releases.json".equals(path)) {
                send(exchange, 200, Files.readAllBytes(manifest.toPath()));
                return;
            }
            String[] parts = path.split("/");
            if (parts.length != 4 || !"dataEdu".equals(parts[1]) || !"index.php".equals(parts[3])) {
                reply(exchange, 404, error("Bulunamadı."));
                return;
            }
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            try {
                reply(exchange, 200, api(exchange, parts[2], query.getOrDefault("action", ""), query, body));
            } catch (Refusal refusal) {
                reply(exchange, refusal.status, error(refusal.getMessage()));
            }
        } catch (Exception failure) {
            reply(exchange, 500, error("Sunucu hatası."));
        }
    }

    private JSONObject api(HttpExchange exchange, String api, String action, Map<String, String> query,
            byte[] body) throws Exception {
        Session session = sessions.get(cookie(exchange.getRequestHeaders().getFirst("Cookie")));
        long now = System.currentTimeMillis() / 1000;
        if (session == null || session.expiresAt <= now) throw new Refusal(401, "Oturum sona erdi.");
        if (!Long.toString(session.userId).equals(exchange.getRequestHeaders().getFirst("X-Oxen-Owner-ID"))) {
            throw new Refusal(403, "Hesap eşleşmiyor.");
        }
        if ("GET".equals(exchange.getRequestMethod())) {
            if ("core".equals(api) && "me".equals(action)) {
                return new JSONObject().put("user", new JSONObject().put("id", session.userId)
                        .put("mustChangePassword", false)).put("csrf", session.csrf);
            }
            if ("ders".equals(api) && "session".equals(action)) {
                return new JSONObject().put("allowed", true).put("sessionUserId", session.userId)
                        .put("serverTime", now).put("sessionExpiresAt", session.expiresAt);
            }
            throw new Refusal(404, "Bulunamadı.");
        }
        if (!session.csrf.equals(exchange.getRequestHeaders().getFirst("X-CSRF-Token"))) {
            throw new Refusal(403, "Güvenlik anahtarı geçersiz.");
        }
        String offset = exchange.getRequestHeaders().getFirst("X-Upload-Offset");
        switch (api + " " + action) {
            case "ders source-pdf-init":
                return init("pdf", pdfKey(new JSONObject(text(body))), new JSONObject(text(body)), "size", "sha256");
            case "ders source-pdf-chunk":
                return chunk(pdfKey(new JSONObject(query)), offset, body);
            case "ders source-pdf-finalize":
                return finish(pdfKey(new JSONObject(text(body))), "size", "sha256");
            case "ogrenci upload-init": {
                JSONObject init = new JSONObject(text(body));
                String client = "media-client-" + init.getString("clientUploadId");
                synchronized (uploads) {
                    if (!uploads.containsKey(client)) uploads.put(client, new JSONObject()
                            .put("uploadId", UUID.randomUUID().toString().replace("-", "")));
                }
                return init("media", uploads.get(client).getString("uploadId"), init, "sizeBytes", "contentSha256");
            }
            case "ogrenci upload-chunk":
                return chunk(query.get("id"), offset, body);
            case "ogrenci upload-finalize":
                return finish(new JSONObject(text(body)).getString("uploadId"), "sizeBytes", "contentSha256");
            default:
                return request(api, action, new JSONObject(text(body)));
        }
    }

    /** A queued request job: kept, and answered with a receipt made from it. */
    private JSONObject request(String api, String action, JSONObject body) throws Exception {
        if (!api.matches("[a-z]+") || !action.matches("[a-z][a-z0-9-]*")) throw new Refusal(404, "Bulunamadı.");
        long id = ids.incrementAndGet();
        write(new File(root, "requests/" + id + "-" + api + "-" + action + ".json"),
                body.toString().getBytes(StandardCharsets.UTF_8), false);
        if ("notebook-snapshot".equals(action)) {
            return new JSONObject().put("serverRevision",
                    revisions.merge(body.get("notebookId").toString(), 1L, Long::sum));
        }
        if ("teacher-lesson-publish".equals(action)) return new JSONObject().put("lessonId", id);
        return new JSONObject().put("saved", true).put("id", id);
    }

    private static String pdfKey(JSONObject ids) throws Exception {
        String key = ids.get("notebookId") + "-" + ids.get("documentId");
        if (!key.matches("[A-Za-z0-9_.-]+")) throw new Refusal(422, "Belge kimliği geçersiz.");
        return key;
    }

    private JSONObject init(String kind, String key, JSONObject init, String sizeField, String shaField)
            throws Exception {
        synchronized (uploads) {
            JSONObject upload = uploads.get(key);
            if (upload == null || upload.optBoolean("completed")
                    && !init.getString(shaField).equals(upload.getString("sha256"))) {
                upload = new JSONObject().put("file", new File(root, kind + "/" + key).getPath())
                        .put("kind", kind).put("key", key).put("completed", false);
                write(new File(upload.getString("file")), new byte[0], false);
            }
            upload.put("size", init.getLong(sizeField)).put("sha256", init.getString(shaField))
                    .put("metadata", init);
            uploads.put(key, upload);
            return status(upload);
        }
    }

    private JSONObject chunk(String key, String offset, byte[] body) throws Exception {
        synchronized (uploads) {
            JSONObject upload = key == null ? null : uploads.get(key);
            if (upload == null) throw new Refusal(404, "Aktarım bulunamadı.");
            File file = new File(upload.getString("file"));
            if (offset == null || !offset.equals(Long.toString(file.length()))) {
                throw new Refusal(409, "Aktarım konumu eşleşmiyor.");
            }
            if (file.length() + body.length > upload.getLong("size")) throw new Refusal(422, "Aktarım boyutu aşıldı.");
            write(file, body, true);
            return status(upload);
        }
    }

    private JSONObject finish(String key, String sizeField, String shaField) throws Exception {
        synchronized (uploads) {
            JSONObject upload = key == null ? null : uploads.get(key);
            if (upload == null) throw new Refusal(404, "Aktarım bulunamadı.");
            File file = new File(upload.getString("file"));
            if (!upload.optBoolean("completed")) {
                if (file.length() != upload.getLong("size")
                        || !sha256(file).equals(upload.getString("sha256"))) {
                    throw new Refusal(422, "Dosya doğrulanamadı.");
                }
                upload.put("completed", true);
                if ("media".equals(upload.getString("kind"))) upload.put("assetId", ids.incrementAndGet());
            }
            return status(upload);
        }
    }

    private static JSONObject status(JSONObject upload) throws Exception {
        long held = new File(upload.getString("file")).length();
        boolean completed = upload.getBoolean("completed");
        if ("pdf".equals(upload.getString("kind"))) {
            return new JSONObject().put("offset", held).put("available", completed);
        }
        JSONObject status = new JSONObject().put("uploadId", upload.getString("key"))
                .put("receivedBytes", held).put("completed", completed);
        return completed ? status.put("assetId", upload.getLong("assetId")) : status;
    }

    private static String cookie(String header) {
        if (header == null) return null;
        for (String pair : header.split(";")) {
            String[] parts = pair.trim().split("=", 2);
            if (parts.length == 2 && "__Host-oxen_session".equals(parts[0])) return parts[1];
        }
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            result.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        return result;
    }

    private static void write(File file, byte[] bytes, boolean append) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file, append)) {
            out.write(bytes);
        }
    }

    private static String text(byte[] body) {
        return new String(body, StandardCharsets.UTF_8);
    }

    private static String error(String message) {
        return "{\"error\":" + JSONObject.quote(message) + "}";
    }

    private static void reply(HttpExchange exchange, int status, Object body) throws IOException {
        send(exchange, status, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int count;
            while ((count = in.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        return hex(digest.digest());
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }

    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
