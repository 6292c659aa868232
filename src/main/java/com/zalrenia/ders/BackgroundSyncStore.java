/*
 * Keeps a directory-backed queue of transfer jobs. Each job is a JSON record plus a body file of
 * staged bytes, and both files are named from the job id. A job moves from staging (begin, append)
 * to pending and committed (commit, after size and hash checks), and can later be paused, held as
 * blocked, retried, canceled or acknowledged. Dependency links from
 * BackgroundSyncPolicy.dependencies make hold, cancel and retry act on whole connected sets of
 * jobs. Records are replaced by writing a temporary file and renaming it, and a retry-intent
 * record written before a retry is replayed by the constructor, so an interrupted retry finishes
 * on the next start.
 */
package com.zalrenia.ders;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class BackgroundSyncStore {
    private final File root;

    /**
     * Creates the directory if needed, then replays any leftover retry intent before the store can
     * be used. A failure in either step aborts construction with an IOException, and the original
     * error is kept as its cause.
     */
    BackgroundSyncStore(File root) throws IOException {
        this.root = root;
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Aktarım klasörü açılamadı.");
        try { recoverRetry(); } catch (Exception error) {
            throw new IOException("Aktarım yeniden deneme kaydı okunamadı.", error);
        }
    }

    /**
     * The .json record and the .body payload of a job share one base name, derived from
     * BackgroundSyncPolicy.sha256 of the normalized id's UTF-8 bytes. So the same id always maps
     * to the same pair of files, whatever characters it contains.
     */
    private File file(String jobId, String suffix) {
        return new File(root, BackgroundSyncPolicy.sha256(BackgroundSyncPolicy.id(jobId).getBytes(StandardCharsets.UTF_8)) + suffix);
    }

    /**
     * Returns null until configure has written owner.json at least once.
     */
    synchronized JSONObject configuration() throws Exception {
        File ownerFile = new File(root, "owner.json");
        return ownerFile.exists() ? read(ownerFile) : null;
    }

    synchronized void configure(JSONObject config) throws Exception {
        write(new File(root, "owner.json"), config);
    }

    /**
     * Credentials are cleared only when the stored configuration belongs to this scope: paused is
     * set, and cookie and csrf are removed. Separately, every pending or syncing job of the scope
     * becomes paused, while staging, completed and other states are left alone.
     */
    synchronized void pause(String scope) throws Exception {
        JSONObject current = configuration();
        if (current != null && scope.equals(current.optString("ownerScope"))) {
            current.put("paused", true).remove("cookie");
            current.remove("csrf");
            configure(current);
        }
        for (JSONObject entry : all(scope)) {
            if (Arrays.asList("pending", "syncing").contains(entry.optString("status"))) save(entry.put("status", "paused"));
        }
    }

    /**
     * Starts or resumes staging a job. sha may be null, which is stored as an empty string;
     * otherwise it must be 64 lowercase hex characters. Calling again with an existing id succeeds
     * only when the normalized job, size and sha all match the stored record.
     */
    synchronized JSONObject begin(JSONObject job, long size, String sha) throws Exception {
        JSONObject normalizedJob = BackgroundSyncPolicy.job(job, size);
        String jobId = normalizedJob.getString("id");
        if (sha != null && !sha.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("Aktarım özeti geçersiz.");
        JSONObject old = get(jobId);
        if (old != null) {
            if (!BackgroundSyncPolicy.canonical(old.getJSONObject("job")).equals(BackgroundSyncPolicy.canonical(normalizedJob))
                    || old.getLong("sizeBytes") != size
                    || !old.optString("sha256", "").equals(sha == null ? "" : sha)) {
                throw new IllegalArgumentException("Aynı iş kimliği farklı veriyle kullanılamaz.");
            }
            String status = old.optString("status");
            File existing = body(old);
            // Matches only an error record that has HTTP 422 together with this exact message.
            boolean integrityFailure = "error".equals(status) && old.optInt("httpStatus") == 422
                    && "Cihazdaki aktarım dosyası doğrulanamadı.".equals(old.optString("error"));
            // Jobs in completed, missing, blocked or staging are never reset here. Other jobs are
            // reset when the body is absent, has the wrong length, or hit the integrity failure
            // above. For example, a pending job with a 500-byte body and sizeBytes 1000 is emptied
            // and returned to uncommitted staging, so the client uploads again from offset 0.
            if (!Arrays.asList("completed", "missing", "blocked", "staging").contains(status)
                    && (existing.length() != size || !existing.exists() || integrityFailure)) {
                // Opening a FileOutputStream truncates the body to zero bytes. The sync makes that
                // empty file durable before the record is saved as staging.
                try (FileOutputStream out = new FileOutputStream(existing)) { out.getFD().sync(); }
                old.put("status", "staging").put("committed", false);
                old.remove("error"); old.remove("httpStatus"); old.remove("nextTryAt");
                save(old);
            }
            return stageResult(old);
        }
        // The 256 limit counts every readable record of the scope, including completed and
        // acknowledged ones that cleanup has not yet removed.
        if (all(normalizedJob.getString("ownerScope")).size() >= 256) throw new IOException("Aktarım kuyruğu dolu; mevcut işler tamamlanmalı.");
        File data = file(jobId, ".body");
        // The empty body is created and synced before the record exists, so any saved staging
        // record has a body file to append to.
        try (FileOutputStream out = new FileOutputStream(data)) { out.getFD().sync(); }
        JSONObject entry = new JSONObject().put("job", normalizedJob).put("sizeBytes", size)
                .put("sha256", sha == null ? "" : sha).put("status", "staging").put("committed", false)
                .put("createdAt", System.currentTimeMillis()).put("attempts", 0);
        save(entry);
        return stageResult(entry);
    }

    /**
     * The offset is the body's current length on disk. For example, after one 4096-byte chunk it
     * is 4096, which tells the client where to continue.
     */
    private JSONObject stageResult(JSONObject entry) throws Exception {
        return new JSONObject().put("offset", body(entry).length()).put("committed", isCommitted(entry)).put("status", entry.getString("status"));
    }

    /**
     * Accepts chunks only while the job is staging. Each chunk must hold 1 to 262144 bytes and
     * must not extend past sizeBytes.
     */
    synchronized JSONObject append(String jobId, long offset, byte[] bytes, String scope) throws Exception {
        JSONObject entry = require(jobId, scope);
        File data = body(entry);
        if (!"staging".equals(entry.getString("status"))) throw new IllegalArgumentException("Tamamlanmış aktarım değiştirilemez.");
        if (offset < 0 || bytes.length < 1 || bytes.length > 262144 || bytes.length + offset > entry.getLong("sizeBytes")) throw new IllegalArgumentException("Aktarım parçası geçersiz.");
        try (RandomAccessFile out = new RandomAccessFile(data, "rw")) {
            long length = out.length();
            // An offset inside existing data is treated as a resend: it must end within the
            // current length and match the stored bytes exactly, and then nothing is written. With
            // a length of 8192, a 4096-byte chunk at offset 4096 is compared, while the same chunk
            // at offset 6144 would reach 10240 and is rejected.
            if (offset < length) {
                if (bytes.length + offset > length) throw new IllegalArgumentException("Aktarım konumu değişti.");
                byte[] existing = new byte[bytes.length];
                out.seek(offset);
                out.readFully(existing);
                if (!Arrays.equals(existing, bytes)) throw new IllegalArgumentException("Aktarım parçası önceki veriyle eşleşmiyor.");
            } else if (offset == length) {
                out.seek(offset);
                out.write(bytes);
                out.getFD().sync();
            } else throw new IllegalArgumentException("Aktarım sırası geçersiz.");
            return new JSONObject().put("offset", out.length());
        }
    }

    /**
     * A staging job is verified and promoted to pending. Any other status is returned unchanged,
     * so repeated commits have no effect.
     */
    synchronized JSONObject commit(String jobId, String scope) throws Exception {
        JSONObject entry = require(jobId, scope);
        String status = entry.getString("status");
        if ("staging".equals(status)) {
            File data = body(entry);
            // The body must be exactly sizeBytes long before it is hashed.
            if (data.length() != entry.getLong("sizeBytes")) throw new IllegalArgumentException("Aktarım dosyası eksik.");
            String actual = BackgroundSyncPolicy.sha256(data);
            String expected = entry.optString("sha256", "");
            // An empty expected hash, meaning begin was called with a null sha, skips this check.
            if (!expected.isEmpty() && !actual.equals(expected)) throw new IllegalArgumentException("Aktarım dosyası doğrulanamadı.");
            // bodySha256 survives when begin resets a job to staging, so a re-uploaded body must
            // reproduce the bytes that were committed earlier.
            String previousBody = entry.optString("bodySha256", "");
            if (!previousBody.isEmpty() && !actual.equals(previousBody)) throw new IllegalArgumentException("Daha önce tamamlanan aktarımın içeriği değiştirilemez.");
            // If the job metadata carries its own sha256, the staged body must match that as well.
            JSONObject metadata = entry.getJSONObject("job").optJSONObject("metadata");
            if (metadata != null && metadata.has("sha256") && !actual.equals(metadata.getString("sha256")))
                throw new IllegalArgumentException("Kaynak PDF özeti eşleşmiyor.");
            save(entry.put("bodySha256", actual).put("status", "pending").put("committed", true));
            status = "pending";
        }
        return new JSONObject().put("committed", isCommitted(entry)).put("status", status);
    }

    /**
     * An explicit committed flag always wins. A record without the flag counts as committed when
     * it is not staging and its bodySha256 is 64 hex characters.
     */
    private static boolean isCommitted(JSONObject entry) {
        if (entry.has("committed")) return entry.optBoolean("committed");
        return !"staging".equals(entry.optString("status")) && entry.optString("bodySha256", "").matches("[a-f0-9]{64}");
    }

    /**
     * Performs no scope check; callers that need ownership go through require.
     */
    synchronized JSONObject get(String id) throws Exception {
        File entryFile = file(id, ".json");
        return entryFile.exists() ? read(entryFile) : null;
    }

    /**
     * A missing record and one owned by another scope raise the same error, so a caller cannot
     * tell the two apart.
     */
    synchronized JSONObject require(String id, String scope) throws Exception {
        JSONObject result = get(id);
        if (result == null || !scope.equals(result.getJSONObject("job").getString("ownerScope")))
            throw new IllegalArgumentException("Aktarım bu hesaba ait değil.");
        return result;
    }

    synchronized void save(JSONObject entry) throws Exception {
        write(file(entry.getJSONObject("job").getString("id"), ".json"), entry);
    }

    /**
     * The scope is validated through BackgroundSyncPolicy before any file is read.
     */
    synchronized List<JSONObject> all(String scope) throws Exception {
        BackgroundSyncPolicy.scope(scope);
        List<JSONObject> result = new ArrayList<>();
        // Temporary files end in .json.tmp, so this filter skips them. retry-intent.json does
        // match, but it has no job object, so it fails below and is skipped.
        File[] files = root.listFiles((dir, name) -> name.endsWith(".json") && !name.equals("owner.json"));
        // Unreadable or malformed records are silently left out of the result instead of failing
        // the whole listing.
        if (files != null) for (File entryFile : files) try {
            JSONObject e = read(entryFile);
            if (scope.equals(e.getJSONObject("job").getString("ownerScope"))) result.add(e);
        } catch (Exception ignored) {}
        // Sorted by createdAt in ascending order, with a missing createdAt counted as 0.
        Collections.sort(result, (first, second) -> Long.compare(first.optLong("createdAt"), second.optLong("createdAt")));
        return result;
    }

    /**
     * Acknowledged jobs are hidden. bodyBytes is 0 when the body file is absent, and stagedBytes
     * always repeats bodyBytes.
     */
    synchronized JSONObject list(String scope) throws Exception {
        JSONArray jobs = new JSONArray();
        for (JSONObject entry : all(scope)) {
            if (entry.optBoolean("acknowledged")) continue;
            long bodyBytes = body(entry).isFile() ? body(entry).length() : 0L;
            JSONObject row = new JSONObject()
                    .put("jobId", entry.getJSONObject("job").getString("id"))
                    .put("ownerScope", scope).put("status", entry.getString("status"))
                    .put("job", entry.getJSONObject("job"))
                    .put("devicePayload", new JSONObject()
                            .put("bodyBytes", bodyBytes)
                            .put("stagedBytes", bodyBytes)
                            .put("expectedBytes", entry.getLong("sizeBytes"))
                            .put("committed", isCommitted(entry)));
            // Copies only the optional fields the record actually has, so absent keys stay absent
            // in the row.
            for (String key : Arrays.asList("result", "error", "httpStatus", "holdReason", "previousError", "previousHttpStatus")) if (entry.has(key)) row.put(key, entry.get(key));
            jobs.put(row);
        }
        return new JSONObject().put("jobs", jobs);
    }

    synchronized JSONObject receipt(String id, String scope) throws Exception {
        JSONObject e = require(id, scope);
        // Only a completed job has a receipt to return.
        if (!"completed".equals(e.optString("status"))) throw new IllegalArgumentException("Önceki aktarım tamamlanmadı.");
        return e.getJSONObject("result");
    }

    synchronized JSONObject cancel(String id, String scope) throws Exception { return cancel(id, scope, null); }
    synchronized JSONObject cancel(String id, String scope, JSONArray expectedJobIds) throws Exception { return cancel(id, scope, expectedJobIds, false); }
    /**
     * An unknown id counts as already canceled, and a completed job is refused. In both cases the
     * caller's expected list must be empty.
     */
    synchronized JSONObject cancel(String id, String scope, JSONArray expectedJobIds, boolean requireEmptyPayloads) throws Exception {
        BackgroundSyncPolicy.scope(scope);
        if (get(id) == null) {
            assertCancelSet(Collections.emptySet(), expectedJobIds);
            return new JSONObject().put("canceled", true).put("missing", true);
        }
        if ("completed".equals(require(id, scope).optString("status"))) {
            assertCancelSet(Collections.emptySet(), expectedJobIds);
            return new JSONObject().put("canceled", false).put("completed", true);
        }
        // Adds every non-completed job that depends on an already canceled one, repeating passes
        // until a pass adds nothing. For a chain where C depends on B and B depends on A,
        // canceling A reaches C even if C is listed before B.
        Set<String> canceled = new HashSet<>(); canceled.add(id);
        boolean changed;
        do { changed = false;
            for (JSONObject item : all(scope)) {
                if ("completed".equals(item.optString("status"))) continue;
                String key = item.getJSONObject("job").getString("id");
                for (String dependency : BackgroundSyncPolicy.dependencies(item.getJSONObject("job"))) {
                    if (canceled.contains(dependency) && canceled.add(key)) changed = true;
                }
            }
        } while (changed);
        // The caller's expected ids must equal this closure exactly, or a 409 is raised before any
        // record or file changes.
        assertCancelSet(canceled, expectedJobIds);
        // Check every canceled payload before removing any file; otherwise a
        // refusal could leave only part of the set deleted.
        if (requireEmptyPayloads) {
            for (String key : canceled) {
                File payload = body(require(key, scope));
                if (payload.exists() && payload.length() > 0) {
                    throw new BackgroundSyncTransfer.Failure(409,
                            "Android kuyruğunda yeni veya korunması gereken veri var; hiçbir dosya silinmedi.");
                }
            }
        }
        // Each record is saved as canceled and acknowledged before its body is deleted.
        for (String key : canceled) {
            JSONObject item = require(key, scope);
            save(item.put("status", "canceled").put("acknowledged", true));
            File data = body(item);
            if (data.exists()) data.delete();
        }
        // Drops records that are acknowledged and no longer referenced, which can include the ones
        // just canceled.
        cleanup(scope);
        return new JSONObject().put("canceled", true);
    }

    /**
     * A null expected list skips the comparison. Supplied ids are normalized through
     * BackgroundSyncPolicy.id, and a repeated id is rejected as a changed list.
     */
    private static void assertCancelSet(Set<String> actual, JSONArray expected) throws Exception {
        if (expected == null) return;
        Set<String> supplied = new HashSet<>();
        for (int i = 0; i < expected.length(); i++) {
            String id = BackgroundSyncPolicy.id(expected.getString(i));
            if (!supplied.add(id)) throw new BackgroundSyncTransfer.Failure(409,
                    "Temizlenecek aktarım listesi değişti; yeniden kontrol edin.");
        }
        if (!actual.equals(supplied)) throw new BackgroundSyncTransfer.Failure(409,
                "Aktarıma yeni bağlı kayıtlar eklendi; dosyalar korunuyor. Yeniden kontrol edin.");
    }

    /**
     * Marks a job and all of its unfinished dependents as blocked. An unknown or completed id is
     * reported without changing anything.
     */
    synchronized JSONObject hold(String id, String scope, String reason) throws Exception {
        BackgroundSyncPolicy.scope(scope);
        if (get(id) == null) return new JSONObject().put("held", false).put("missing", true);
        if ("completed".equals(require(id, scope).optString("status"))) return new JSONObject().put("held", false).put("completed", true);
        // A null reason, or one that does not match the slug pattern, falls back to manual.
        if (reason == null || !reason.matches("[a-z][a-z0-9_-]{0,63}")) reason = "manual";
        String message;
        if (Arrays.asList("missing-source", "notebook-missing", "source-missing").contains(reason))
            message = "Dersin kaynak verisi bu cihazda bulunamadı; Android kuyruğundaki kopya korunuyor.";
        else if (Arrays.asList("target-changed", "group-changed", "retargeted").contains(reason))
            message = "Dersin paylaşım hedefi değişti; yanlış gruba aktarılmaması için cihaz kopyası korunuyor.";
        else message = "Aktarım mevcut cihaz verileriyle doğrulanamadı; Android kuyruğundaki kopya korunuyor.";
        // Spreads only downward, to dependents of held jobs, and skips acknowledged and completed
        // ones. The break moves on to the next item after one addition, and the outer loop repeats
        // until a pass adds nothing.
        Set<String> held = new LinkedHashSet<>(); held.add(id);
        boolean changed;
        do { changed = false;
            for (JSONObject item : all(scope)) if (!item.optBoolean("acknowledged") && !"completed".equals(item.optString("status")))
                for (String dep : BackgroundSyncPolicy.dependencies(item.getJSONObject("job")))
                    if (held.contains(dep) && held.add(item.getJSONObject("job").getString("id"))) { changed = true; break; }
        } while (changed);
        JSONArray ids = new JSONArray();
        for (String jobId : held) {
            JSONObject item = require(jobId, scope);
            item.put("committed", isCommitted(item));
            // Never overwrite the last real server response with local
            // graph-preservation text.
            if (!item.has("holdReason")) {
                if (item.has("error")) item.put("previousError", item.get("error"));
                if (item.has("httpStatus")) item.put("previousHttpStatus", item.get("httpStatus"));
            }
            item.put("status", "blocked").put("httpStatus", 409).put("error", message).put("holdReason", reason);
            save(item); ids.put(jobId);
        }
        return new JSONObject().put("held", true).put("jobIds", ids);
    }

    /**
     * Called several times while a retry is checked. Every call comes before the intent is
     * written, so an exception from it leaves all records unchanged.
     */
    interface RetryCheck { void check() throws Exception; }
    synchronized JSONObject retry(String id, String scope, RetryCheck current) throws Exception {
        BackgroundSyncPolicy.scope(scope);
        current.check();
        JSONObject selected = get(id);
        if (selected == null) throw new BackgroundSyncTransfer.Failure(409,
                "Aktarım kaydı bulunamadı; cihazdaki dosyalar korunuyor.");
        // Here a record owned by another scope yields 401, while a missing record above yields
        // 409.
        if (!scope.equals(selected.getJSONObject("job").optString("ownerScope"))) throw new BackgroundSyncTransfer.Failure(401,
                "Aktarım bu hesaba ait değil.");
        if ("completed".equals(selected.optString("status"))) return new JSONObject().put("retried", false).put("completed", true).put("jobIds", new JSONArray());
        // One snapshot of the scope's records is used for the whole graph walk.
        Map<String, JSONObject> entries = new HashMap<>();
        for (JSONObject item : all(scope)) entries.put(item.getJSONObject("job").getString("id"), item);
        // The closure grows in both directions. Unfinished ancestors are added, completed
        // ancestors must have a valid receipt, and unfinished dependents are added by the second
        // loop.
        Set<String> connected = new LinkedHashSet<>(); connected.add(id);
        boolean changed;
        do { changed = false;
            // Iterates over a copy because connected grows during the pass.
            for (String key : new ArrayList<>(connected)) {
                JSONObject item = entries.get(key);
                if (item == null) throw new BackgroundSyncTransfer.Failure(409,
                        "Bağlı aktarım kaydı bulunamadı; dosyalar korunuyor.");
                for (String dep : BackgroundSyncPolicy.dependencies(item.getJSONObject("job"))) {
                    JSONObject ancestor = entries.get(dep);
                    if (ancestor == null) throw new BackgroundSyncTransfer.Failure(409,
                            "Önceki aktarımın onayı bulunamadı; dosyalar korunuyor. Ders paylaşımını yeniden hazırlayın.");
                    if ("completed".equals(ancestor.optString("status"))) {
                        if (!(ancestor.opt("result") instanceof JSONObject)) throw new BackgroundSyncTransfer.Failure(409,
                                "Önceki aktarımın onayı doğrulanamadı; dosyalar korunuyor.");
                        JSONObject receipt = ancestor.getJSONObject("result");
                        String action = ancestor.getJSONObject("job").optString("action");
                        // A completed notebook-snapshot ancestor must have a numeric
                        // serverRevision, and a teacher-lesson-publish ancestor must have a
                        // numeric lessonId. For example, a result of serverRevision 0 is refused,
                        // while serverRevision 3 passes.
                        String required = "notebook-snapshot".equals(action) ? "serverRevision"
                                : "teacher-lesson-publish".equals(action) ? "lessonId" : null;
                        // A completed ancestor must carry the positive receipt
                        // value its dependents rely on.
                        if (required != null && (!(receipt.opt(required) instanceof Number)
                                || receipt.optLong(required) < 1L)) throw new BackgroundSyncTransfer.Failure(409,
                                "Önceki aktarımın gerekli onayı bulunamadı; dosyalar korunuyor.");
                    } else if (connected.add(dep)) changed = true;
                }
            }
            for (JSONObject item : entries.values()) if (!item.optBoolean("acknowledged") && !"completed".equals(item.optString("status")))
                for (String dep : BackgroundSyncPolicy.dependencies(item.getJSONObject("job")))
                    if (connected.contains(dep) && connected.add(item.getJSONObject("job").getString("id"))) { changed = true; break; }
        } while (changed);
        // Every job in the closure must be unacknowledged, committed and in a retriable status. A
        // staging, canceled or completed job aborts the whole retry.
        for (String key : connected) {
            current.check();
            JSONObject item = entries.get(key);
            String status = item.optString("status");
            if (item.optBoolean("acknowledged") || !isCommitted(item) || !Arrays.asList("blocked", "error", "missing", "pending", "syncing", "paused").contains(status))
                throw new BackgroundSyncTransfer.Failure(409,
                        "Bağlı aktarım henüz hazırlanmadı veya iptal edildi; dosyalar korunuyor.");
            File payload = body(item);
            long size = item.getLong("sizeBytes");
            String hash = item.optString("bodySha256", "");
            // The body is hashed again so that only intact payloads become runnable. A missing or
            // altered file gives 422.
            if (size < 1 || !payload.isFile() || payload.length() != size || !hash.matches("[a-f0-9]{64}")
                    || !BackgroundSyncPolicy.sha256(payload).equals(hash)) throw new BackgroundSyncTransfer.Failure(422,
                    "Yeniden denenecek aktarımın cihaz dosyası eksik veya bozuk; mevcut veriler korunuyor.");
            current.check();
        }
        current.check();
        JSONArray ids = new JSONArray(); for (String key : connected) ids.put(key);
        // Persist the whole ancestor/dependent closure before making any item
        // runnable, so an interrupted retry is completed on the next start.
        write(new File(root, "retry-intent.json"), new JSONObject().put("ownerScope", scope).put("jobIds", ids));
        // applyRetry re-reads each record from disk, so a record changed since the snapshot is
        // still checked before reset.
        applyRetry(scope, ids);
        File intent = new File(root, "retry-intent.json");
        // If the intent cannot be removed, the next start replays it. Replay only resets jobs that
        // are still unfinished and unacknowledged.
        if (intent.exists() && !intent.delete()) throw new IOException("Yeniden deneme onayı temizlenemedi; dosyalar korunuyor.");
        return new JSONObject().put("retried", true).put("jobIds", ids);
    }

    /**
     * Runs once from the constructor. A missing intent means there is nothing to finish.
     */
    private void recoverRetry() throws Exception {
        File intent = new File(root, "retry-intent.json");
        if (!intent.exists()) return;
        JSONObject value = read(intent);
        String scope = BackgroundSyncPolicy.scope(value.getString("ownerScope"));
        applyRetry(scope, value.getJSONArray("jobIds"));
        if (!intent.delete()) throw new IOException("Yeniden deneme kaydı temizlenemedi.");
    }

    /**
     * Skips missing, foreign, acknowledged and completed records, so replaying a partly applied
     * intent leaves finished jobs alone. Attempts are reset, and the error, result and hold fields
     * are cleared.
     */
    private void applyRetry(String scope, JSONArray ids) throws Exception {
        for (int i = 0; i < ids.length(); i++) {
            JSONObject item = get(ids.getString(i));
            if (item != null && scope.equals(item.getJSONObject("job").optString("ownerScope"))
                    && !item.optBoolean("acknowledged") && !"completed".equals(item.optString("status"))) {
                item.put("status", "pending").put("attempts", 0).put("nextTryAt", 0);
                item.remove("error"); item.remove("httpStatus"); item.remove("result");
                item.remove("holdReason"); item.remove("previousError"); item.remove("previousHttpStatus");
                save(item);
            }
        }
    }

    /**
     * Only jobs in completed, missing, blocked or error can be acknowledged. Pending, staging,
     * syncing, paused and canceled jobs are refused.
     */
    synchronized JSONObject acknowledge(String id, String scope) throws Exception {
        BackgroundSyncPolicy.scope(scope);
        if (get(id) == null) return new JSONObject().put("acknowledged", true).put("missing", true);
        JSONObject e = require(id, scope);
        if (!Arrays.asList("completed", "missing", "blocked", "error").contains(e.optString("status"))) throw new IllegalArgumentException("Bekleyen aktarım onaylanamaz.");
        // The record is marked acknowledged before the body is deleted. If the delete fails, the
        // flag stays saved and an IOException is thrown.
        save(e.put("acknowledged", true));
        File data = body(e); if (data.exists() && !data.delete()) throw new IOException("Aktarım dosyası temizlenemedi.");
        cleanup(scope);
        return new JSONObject().put("acknowledged", true);
    }

    /**
     * An acknowledged job keeps its record while any unacknowledged job still lists it as a
     * dependency, so the receipt checks in retry can still find it. Only the .json record is
     * removed here.
     */
    private void cleanup(String scope) throws Exception {
        List<JSONObject> entries = all(scope); Set<String> referenced = new HashSet<>();
        for (JSONObject entry : entries) if (!entry.optBoolean("acknowledged"))
            referenced.addAll(BackgroundSyncPolicy.dependencies(entry.getJSONObject("job")));
        for (JSONObject entry : entries) {
            String id = entry.getJSONObject("job").getString("id");
            if (entry.optBoolean("acknowledged") && !referenced.contains(id)) file(id, ".json").delete();
        }
    }

    File body(JSONObject entry) throws Exception { return file(entry.getJSONObject("job").getString("id"), ".body"); }

    /**
     * The length check rejects oversized files early. Counting while reading also catches a file
     * that grows after that check.
     */
    static byte[] bytes(File file, int maximum) throws IOException {
        if (file.length() > maximum) throw new IOException("İstek çok büyük.");
        try (InputStream in = new FileInputStream(file); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int count;
            while ((count = in.read(buffer)) != -1) {
                if (out.size() + count > maximum) throw new IOException("İstek çok büyük.");
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }

    private static JSONObject read(File file) throws Exception {
        // Records are capped at 16 MiB and decoded as UTF-8.
        return new JSONObject(new String(bytes(file, 16 * 1024 * 1024), StandardCharsets.UTF_8));
    }

    /**
     * The record is written to a sibling .tmp file and synced, then renamed over the target, so
     * readers see either the old or the new record.
     */
    private static void write(File file, JSONObject value) throws Exception {
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(value.toString().getBytes(StandardCharsets.UTF_8));
            out.flush(); out.getFD().sync();
        }
        // Clears read and write permission for everyone, then grants both back to the owner only.
        temp.setReadable(false, false); temp.setWritable(false, false);
        temp.setReadable(true, true); temp.setWritable(true, true);
        if (!temp.renameTo(file)) throw new IOException("Aktarım kaydı kalıcı olarak yazılamadı.");
    }
}
