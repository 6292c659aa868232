/*
 * Uploads one queued entry to the course server under a session lease. authenticate must succeed
 * first: it checks the stored owner against the server, saves a fresh CSRF token and sets the
 * lease deadline, since every other request needs an unexpired lease. execute verifies the entry's
 * body file, then either posts a request body with dependency ids filled in from stored receipts,
 * or uploads a PDF or media file in resumable chunks. Every call goes through http, which consults
 * the Guard before and after each request and turns errors into Failure with a status code.
 */
package com.zalrenia.ders;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongSupplier;

import org.json.JSONObject;

final class BackgroundSyncTransfer {
    private final BackgroundSyncStore store;
    /**
     * Shared mutable settings: authenticate writes the csrf token here, and http reads the cookie,
     * owner id and token from it.
     */
    private final JSONObject config;
    private final Guard guard;
    private final LongSupplier clock;
    private final String scope;
    /**
     * Zero means there is no valid lease; only authenticate sets a real deadline.
     */
    private long leaseDeadline;

    BackgroundSyncTransfer(BackgroundSyncStore store, JSONObject config, Guard guard,
                           LongSupplier clock) throws Exception {
        this.store = store;
        this.config = config;
        this.guard = guard;
        this.clock = clock;
        this.scope = config.getString("ownerScope");
    }

    /**
     * Hooks supplied by the caller. check throws to abort work, and connection receives each open
     * connection, then null once it is closed. persistConfiguration stores the updated config.
     */
    interface Guard {
        void check() throws Exception;

        void connection(HttpURLConnection connection);

        void persistConfiguration(JSONObject changedConfig) throws Exception;

        /**
         * When this returns true, chunked uploads stop between chunks by throwing Yield; the
         * default never yields.
         */
        default boolean yieldRequested() throws Exception {
            return false;
        }
    }

    void authenticate() throws Exception {
        // Doğrulama bitene kadar önceki lease geçersiz sayılır.
        leaseDeadline = 0L;
        JSONObject core = http("core", "me", "GET", null, null, null);
        JSONObject user = core.optJSONObject("user");
        // A user other than the stored owner, or one who must change the password, counts as a
        // login problem with status 401.
        if (user == null || user.optLong("id") != config.getLong("ownerId") || user.optBoolean("mustChangePassword")) {
            throw new Failure(401, "Aktarım için aynı hesapla yeniden giriş yapın.");
        }
        String csrf = core.optString("csrf");
        // The token must be 32 to 128 hex characters. It is then sent as X-CSRF-Token on every
        // request that has a body.
        if (!csrf.matches("[a-fA-F0-9]{32,128}")) {
            throw new Failure(401, "Aktarım oturumu doğrulanamadı.");
        }
        config.put("csrf", csrf);
        // The time is taken before the session request, so the network delay counts against the
        // lease instead of extending it.
        long requestStartedAt = clock.getAsLong();
        JSONObject session = http("ders", "session", "GET", null, null, null);
        // A missing sessionUserId defaults to the owner id and passes; a different id fails.
        if (!session.optBoolean("allowed") || session.optLong("sessionUserId", config.getLong("ownerId")) != config.getLong("ownerId")) {
            throw new Failure(403, "OxenDers erişimi doğrulanamadı.");
        }
        Object serverTime = session.opt("serverTime");
        Object sessionExpiry = session.opt("sessionExpiresAt");
        if (!(serverTime instanceof Number) || !(sessionExpiry instanceof Number)) {
            throw new Failure(401, "Ders oturumunun süresi doğrulanamadı.");
        }
        // Both values are in seconds. For example, serverTime 1000 and sessionExpiresAt 30000 give
        // 29000, which is capped to 18000, so the deadline is requestStartedAt plus 18000 × 10^9
        // ns.
        long apiLease = ((Number) sessionExpiry).longValue() - ((Number) serverTime).longValue();
        if (apiLease <= 0L) {
            throw new Failure(401, "Ders oturumu sona erdi; aynı hesapla yeniden giriş yapın.");
        }
        // Lease en fazla beş saattir (18000 sn); saat nanosaniye cinsindendir.
        long lease = Math.min(apiLease, 18000L);
        leaseDeadline = requestStartedAt + lease * 1_000_000_000L;
        // The new deadline is checked before the config is persisted.
        requireLease();
        guard.persistConfiguration(config);
    }

    /**
     * Lets the caller confirm, between entries, that the guard still allows work and the lease is
     * unexpired.
     */
    void assertSessionCurrent() throws Exception {
        guard.check();
        requireLease();
    }

    JSONObject execute(JSONObject entry) throws Exception {
        requireLease();
        JSONObject job = entry.getJSONObject("job");
        File body = store.body(entry);
        // The stored body must match the recorded size and SHA-256 before anything is sent; a
        // mismatch fails with 422.
        if (body.length() != entry.getLong("sizeBytes") || !BackgroundSyncPolicy.sha256(body).equals(entry.getString("bodySha256"))) {
            throw new Failure(422, "Cihazdaki aktarım dosyası doğrulanamadı.");
        }
        guard.check();
        String kind = job.getString("kind");
        if ("request".equals(kind)) {
            String contentType = job.optString("contentType", "application/json");
            // Request bodies are read whole, up to 33554432 bytes. Only JSON bodies get their
            // dependency ids resolved; other content types are sent unchanged.
            byte[] bytes = BackgroundSyncStore.bytes(body, 33554432);
            if ("application/json".equals(contentType)) {
                JSONObject updated = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                bytes = BackgroundSyncPolicy.resolve(updated, BackgroundSyncPolicy.dependencies(job),
                        id -> store.receipt(id, scope), 0).toString().getBytes(StandardCharsets.UTF_8);
            }
            return http(job.getString("api"), job.getString("action"), "POST", null,
                    bytes, contentType);
        }
        // Any kind other than request or source-pdf is uploaded as media.
        JSONObject metadata = (JSONObject) BackgroundSyncPolicy.resolve(job.getJSONObject("metadata"),
                BackgroundSyncPolicy.dependencies(job), id -> store.receipt(id, scope), 0);
        return "source-pdf".equals(kind) ? source(metadata, body)
                : media(metadata, body, entry.getString("bodySha256"));
    }

    private JSONObject source(JSONObject metadata, File body) throws Exception {
        long size = body.length();
        if (metadata.getLong("size") != size) throw new Failure(422, "Kaynak PDF boyutu eşleşmiyor.");
        JSONObject init = new JSONObject();
        for (String key : Arrays.asList("notebookId", "documentId", "name", "size", "pageCount", "sha256")) init.put(key, metadata.get(key));
        // The init reply tells whether the server already has the document and gives the offset it
        // reached, so an interrupted upload resumes there.
        JSONObject status = json("ders", "source-pdf-init", null, init);
        long offset = offset(status, "offset", size);
        // Çok büyük ders PDF'lerinde de hafıza sabit kalsın diye yalnız bir parçayı heap'e alıyoruz.
        Map<String, String> ids = new LinkedHashMap<>();
        // LinkedHashMap keeps notebookId before documentId in the query string.
        ids.put("notebookId", metadata.getString("notebookId"));
        ids.put("documentId", metadata.getString("documentId"));
        if (!status.optBoolean("available")) {
            try (RandomAccessFile file = new RandomAccessFile(body, "r")) {
                // Each pass sends up to 1 MiB starting at offset, so a 2.5 MiB file sent from 0
                // goes as 1 MiB, 1 MiB, then 0.5 MiB. The server may report an offset past offset
                // + length, but a smaller one fails with 409.
                while (offset < size) {
                    guard.check();
                    if (guard.yieldRequested()) throw new Yield();
                    int length = (int) Math.min(1048576L, size - offset);
                    byte[] chunk = new byte[length];
                    file.seek(offset);
                    file.readFully(chunk);
                    status = http("ders", "source-pdf-chunk", "POST", ids, chunk,
                            "application/octet-stream", offset);
                    long nextOffset = offset(status, "offset", size);
                    if (nextOffset < offset + length) {
                        throw new Failure(409, "Kaynak PDF aktarım konumu doğrulanamadı.");
                    }
                    offset = nextOffset;
                }
            }
            // Finalize runs only after chunks were sent. A document the server already has goes
            // straight to the availability check.
            status = json("ders", "source-pdf-finalize", null, new JSONObject(ids));
        }
        if (!status.optBoolean("available")) {
            throw new Failure(409, "Kaynak PDF aktarımı tamamlanmadı.");
        }
        return new JSONObject().put("available", true)
                .put("notebookId", metadata.getString("notebookId"))
                .put("documentId", metadata.getString("documentId"));
    }

    /**
     * Follows the same init, chunk and finalize path as source, keyed by a server upload id and
     * receivedBytes. It also adds the verified body hash to the init request.
     */
    private JSONObject media(JSONObject metadata, File body, String hash) throws Exception {
        if (metadata.getLong("sizeBytes") != body.length()) {
            throw new Failure(422, "Video boyutu eşleşmiyor.");
        }
        JSONObject init = new JSONObject();
        for (String key : Arrays.asList("lessonId", "kind", "sourceId",
                "mimeType", "sizeBytes", "clientUploadId")) {
            init.put(key, metadata.get(key));
        }
        init.put("contentSha256", hash);
        JSONObject status = json("ogrenci", "upload-init", null, init);
        String uploadId = status.getString("uploadId");
        // The id is put into the query string, so only 32 lowercase hex characters are accepted.
        if (!uploadId.matches("[a-f0-9]{32}")) {
            throw new Failure(422, "Video aktarım kimliği doğrulanamadı.");
        }
        if (!status.optBoolean("completed")) {
            long size = body.length();
            long offset = offset(status, "receivedBytes", size);
            Map<String, String> ids = Collections.singletonMap("id", uploadId);
            try (RandomAccessFile file = new RandomAccessFile(body, "r")) {
                while (offset < size) {
                    guard.check();
                    if (guard.yieldRequested()) throw new Yield();
                    int length = (int) Math.min(1048576L, size - offset);
                    byte[] chunk = new byte[length];
                    file.seek(offset);
                    file.readFully(chunk);
                    status = http("ogrenci", "upload-chunk", "POST", ids, chunk,
                            "application/octet-stream", offset);
                    long nextOffset = offset(status, "receivedBytes", size);
                    if (nextOffset < offset + length) {
                        throw new Failure(409, "Video aktarım konumu doğrulanamadı.");
                    }
                    offset = nextOffset;
                }
            }
            status = json("ogrenci", "upload-finalize", null,
                    new JSONObject().put("uploadId", uploadId));
        }
        // A finished upload must also name an asset id of at least 1. The server status is
        // returned with lessonId added.
        if (!status.optBoolean("completed") || status.optLong("assetId") < 1L) {
            throw new Failure(409, "Video aktarımı tamamlanmadı.");
        }
        return status.put("lessonId", metadata.getLong("lessonId"));
    }

    private void requireLease() throws Failure {
        // Lease sıfırsa veya süresi dolduysa aktarım durur.
        if (leaseDeadline == 0L || clock.getAsLong() >= leaseDeadline) {
            throw new Failure(401, "Beş saatlik ders oturumu sona erdi; aktarım aynı hesapla giriş yapınca devam edecek.");
        }
    }

    /**
     * A server-reported byte position must be a whole number from 0 to size inclusive. For
     * example, 12.5 fails because its long value 12 differs, and so does any value past the file's
     * end.
     */
    private long offset(JSONObject response, String field, long size) throws Exception {
        Object value = response.opt(field);
        // Tam sayı olmayan konumlar reddedilir.
        if (!(value instanceof Number) || ((Number) value).doubleValue() != ((Number) value).longValue()) {
            throw new Failure(422, "Aktarım konumu geçersiz.");
        }
        long offset = ((Number) value).longValue();
        if (offset < 0L || offset > size) {
            throw new Failure(422, "Aktarım konumu geçersiz.");
        }
        return offset;
    }

    private JSONObject json(String api, String action, Map<String, String> params,
                            JSONObject body) throws Exception {
        return http(api, action, "POST", params,
                body.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private JSONObject http(String api, String action, String method,
                            Map<String, String> params, byte[] body,
                            String contentType) throws Exception {
        return http(api, action, method, params, body, contentType, null);
    }

    /**
     * Only the core me and ders session GETs, both used by authenticate, run without a lease.
     * Every other call checks the lease before sending and again after the reply, so a reply that
     * arrives after expiry is dropped.
     */
    private JSONObject http(String api, String action, String method,
                            Map<String, String> params, byte[] body,
                            String contentType, Long offset) throws Exception {
        guard.check();
        // Oturum okumaları geçerli bir lease olmadan da yapılabilir.
        boolean renewsCourseLease = "GET".equals(method)
                && (("core".equals(api) && "me".equals(action))
                || ("ders".equals(api) && "session".equals(action)));
        if (!renewsCourseLease) requireLease();
        StringBuilder url = new StringBuilder("https://www.edu-sync.example/dataEdu/" + api
                + "/index.php?action=" + URLEncoder.encode(action, "UTF-8"));
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                url.append('&').append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        }
        if ("GET".equals(method)) {
            // Önbellekteki yanıtı atlamak için benzersiz parametre.
            url.append("&_oxen_native=").append(System.currentTimeMillis())
                    .append('-').append(UUID.randomUUID());
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        guard.connection(connection);
        try {
            // Redirects are not followed, so a 3xx response takes the error path below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(25_000);
            connection.setReadTimeout(90_000);
            connection.setUseCaches(false);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Cookie", config.getString("cookie"));
            connection.setRequestProperty("Cache-Control", "no-store");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-Oxen-Owner-ID", Long.toString(config.getLong("ownerId")));
            if (body != null) {
                connection.setRequestProperty("X-CSRF-Token", config.getString("csrf"));
                connection.setRequestProperty("Content-Type", contentType);
                // Chunk requests carry the byte offset they start at.
                if (offset != null) connection.setRequestProperty("X-Upload-Offset", Long.toString(offset));
                // Fixed-length streaming sends the body without the connection buffering a second
                // copy.
                connection.setFixedLengthStreamingMode(body.length);
                connection.setDoOutput(true);
                try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            }
            int status = connection.getResponseCode();
            guard.check();
            InputStream stream = status >= 200 && status < 300
                    ? connection.getInputStream() : connection.getErrorStream();
            byte[] responseBytes = read(stream, 10 * 1024 * 1024);
            JSONObject response;
            try {
                response = new JSONObject(new String(responseBytes, StandardCharsets.UTF_8));
            } catch (Exception invalid) {
                // An unparseable body becomes 502 when the status was 2xx; otherwise the server's
                // own status is kept.
                throw new Failure(status >= 200 && status < 300 ? 502 : status,
                        "Sunucu yanıtı okunamadı.");
            }
            if (status < 200 || status >= 300) {
                throw new Failure(status, response.optString("error", "Aktarım tamamlanamadı."));
            }
            guard.check();
            if (!renewsCourseLease) requireLease();
            return response;
        } finally {
            // Runs even when the request fails, so the guard is never left holding a closed
            // connection.
            guard.connection(null);
            connection.disconnect();
        }
    }

    /**
     * Reads in 8 KiB steps and throws as soon as the total would pass limit, so with a 10 MiB
     * limit a reply of 10 MiB plus one byte fails. A null stream gives an empty array.
     */
    private static byte[] read(InputStream input, int limit) throws IOException {
        if (input == null) return new byte[0];
        try (InputStream stream = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                if (output.size() + read > limit) throw new IOException("Sunucu yanıtı çok büyük.");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * Thrown when the guard asks an upload to yield. It is a separate checked type from Failure,
     * so callers can tell a requested pause from a failed transfer.
     */
    static final class Yield extends Exception {
    }

    /**
     * An IOException that carries a status: either the server's HTTP code or one of 401, 403, 409,
     * 422 or 502 chosen here.
     */
    static final class Failure extends IOException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
