/*
 * Runs sync commands from the app one at a time on a single worker thread, checks them against the
 * account scope saved in BackgroundSyncStore, and runs the drain loop that sends queued receipts
 * through BackgroundSyncTransfer. A shared generation counter links these parts. Each drain and
 * each guard records the generation when it starts. interrupt increases the counter and
 * disconnects the active connection, so an outdated run fails its next check and cannot write
 * entries. The draining flag and drainThread allow only one drain at a time. Failures are mapped
 * by BackgroundSyncPolicy into a pending state with backoff, a paused state, or a final state.
 */
package com.zalrenia.ders;

import android.content.Context;
import android.os.SystemClock;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class BackgroundSyncRuntime {
    interface Callback { void result(JSONObject result); }
    interface Progress { void update(int pending); }
    /**
     * One instance per process, created lazily by get under the class lock.
     */
    private static BackgroundSyncRuntime instance;
    private final Context context;
    private final BackgroundSyncStore store;
    /**
     * A single-thread executor runs queued commands one after another in the order they were
     * submitted.
     */
    private final ExecutorService commands = Executors.newSingleThreadExecutor();
    /**
     * interrupt increments this value, and any run or guard that recorded an older value treats
     * itself as cancelled.
     */
    private final AtomicLong generation = new AtomicLong();
    /**
     * Holds the HTTP connection most recently registered by a guard, so interrupt can disconnect
     * it and end blocking I/O at once.
     */
    private final AtomicReference<HttpURLConnection> active = new AtomicReference<>();
    private final AtomicBoolean draining = new AtomicBoolean();
    private volatile Thread drainThread;

    static synchronized BackgroundSyncRuntime get(Context context) throws IOException {
        // Stores the application context, so the singleton never keeps a reference to the calling
        // service or activity.
        if (instance == null) instance = new BackgroundSyncRuntime(context.getApplicationContext());
        return instance;
    }
    private BackgroundSyncRuntime(Context context) throws IOException {
        this.context = context;
        store = new BackgroundSyncStore(new File(context.getFilesDir(), "background-sync-v1"));
    }

    /**
     * Synchronized together with persistEntry, so a drain write either finishes before the
     * generation increases or sees the new value and is refused.
     */
    synchronized void interrupt() {
        generation.incrementAndGet();
        HttpURLConnection open = active.getAndSet(null);
        if (open != null) open.disconnect();
    }

    synchronized void interruptIfOwned(Thread thread) {
        // Compares against drainThread, so a worker that never took over draining cannot cancel a
        // drain started by another caller.
        if (thread != null && drainThread == thread) interrupt();
    }

    private synchronized void persistEntry(long run, JSONObject receipt) throws Exception {
        // Rejects the write when the run's recorded generation no longer matches, so a cancelled
        // or timed-out drain cannot overwrite newer state.
        if (run != generation.get()) throw new InterruptedIOException("Aktarım duraklatıldı.");
        store.save(receipt);
    }

    void command(JSONObject command, String cookie, BooleanSupplier visibleHint, Callback callback) {
        String type = command.optString("command");
        // Interrupts on the calling thread before queuing, so a running upload stops without
        // waiting behind commands already in the queue.
        if (Arrays.asList("pause", "cancel", "retry", "hold").contains(type)) interrupt();
        commands.execute(() -> {
            JSONObject result;
            try {
                String action = command.getString("command");
                if ("configure".equals(action)) {
                    result = configure(command, cookie);
                } else {
                    JSONObject current = store.configuration();
                    // A missing configuration leaves owner null and is rejected with 401. A paused
                    // configuration accepts only pause, cancel, retry, hold and list.
                    String owner = current == null ? null : current.optString("ownerScope");
                    if (owner == null || (current.optBoolean("paused") && !Arrays.asList(
                            "pause", "cancel", "retry", "hold", "list")
                            .contains(action))) {
                        throw new BackgroundSyncTransfer.Failure(401, "Arka plan aktarımı için aynı hesapla oturum açın.");
                    }
                    // ownerScope is optional in the command, but when it is present it must equal
                    // the stored owner.
                    if (command.has("ownerScope") && !owner.equals(command.getString("ownerScope"))) {
                        throw new BackgroundSyncTransfer.Failure(401, "Aktarım hesabı değişti.");
                    }
                    if ("begin".equals(action)) {
                        JSONObject job = command.getJSONObject("job");
                        if (!owner.equals(job.optString("ownerScope"))) {
                            throw new BackgroundSyncTransfer.Failure(401, "Aktarım hesabı eşleşmiyor.");
                        }
                        result = store.begin(
                            job, command.getLong("sizeBytes"),
                            command.has("sha256") ? command.getString("sha256") : null);
                    } else if ("append".equals(action)) {
                        String encoded = command.getString("base64");
                        // Rejects an oversized chunk while it is still text, before Base64.decode
                        // allocates the decoded bytes.
                        if (encoded.length() > 349533) {
                            throw new IllegalArgumentException("Aktarım parçası çok büyük.");
                        }
                        result = store.append(
                            command.getString("jobId"), command.getLong("offset"),
                            Base64.decode(encoded, Base64.NO_WRAP), owner);
                    } else if ("commit".equals(action)) {
                        result = store.commit(command.getString("jobId"), owner);
                    } else if ("list".equals(action)) {
                        result = store.list(owner);
                    } else if ("acknowledge".equals(action)) {
                        result = store.acknowledge(command.getString("jobId"), owner);
                    } else if ("cancel".equals(action)) {
                        result = cancelCommand(command, owner);
                    } else if ("hold".equals(action)) {
                        result = holdCommand(command, owner);
                    } else if ("retry".equals(action)) {
                        // Applies the same cookie checks as configure: present, at most 16 KiB, no
                        // CR or LF, and containing the session cookie name.
                        if (cookie == null || cookie.length() > 16 * 1024
                            || cookie.indexOf('\r') >= 0 || cookie.indexOf('\n') >= 0
                            || !cookie.contains("__Host-oxen_session=")) {
                            throw new BackgroundSyncTransfer.Failure(
                                401, "Yeniden denemek için aynı hesapla giriş yapın.");
                        }
                        // A copy of the stored configuration with the new cookie and paused
                        // cleared, used to authenticate this retry.
                        JSONObject configured = new JSONObject(current.toString())
                            .put("cookie", cookie).put("paused", false);
                        // The guard records the current generation and allows 600000 ms, so a
                        // later interrupt or the deadline stops the authentication.
                        BackgroundSyncTransfer configuredTransfer = new BackgroundSyncTransfer(
                            store, configured, guard(generation.get(),
                                System.currentTimeMillis() + 600000L),
                            SystemClock::elapsedRealtimeNanos);
                        configuredTransfer.authenticate();
                        // Passes assertSessionCurrent as a callback, so the store can check the
                        // session while it applies the retry.
                        result = store.retry(
                            command.getString("jobId"), owner,
                            configuredTransfer::assertSessionCurrent);
                    } else if ("pause".equals(action)) {
                        store.pause(owner);
                        result = new JSONObject().put("paused", true);
                    } else {
                        throw new IllegalArgumentException("Arka plan komutu geçersiz.");
                    }
                }
                result.put("ok", true);
                // Because && binds tighter than ||, retry schedules the job only when the store
                // reports retried=true, while the other four commands always schedule it.
                if (Arrays.asList("commit", "configure", "cancel", "hold")
                    .contains(command.optString("command"))
                    || "retry".equals(command.optString("command"))
                    && result.optBoolean("retried"))
                    BackgroundSyncScheduler.schedule(context, visibleHint.getAsBoolean());
            } catch (Exception error) { result = error(error); }
            callback.result(result);
        });
    }

    /**
     * Holding the runtime lock across interrupt and store.cancel means no drain write can fall
     * between them; a drain write started earlier finishes before the cancel's own write.
     */
    private synchronized JSONObject cancelCommand(JSONObject command, String owner) throws Exception {
        interrupt();
        return store.cancel(
            command.getString("jobId"), owner,
            command.has("expectedJobIds") ? command.getJSONArray("expectedJobIds") : null,
            command.optBoolean("requireEmptyPayloads", false));
    }

    /**
     * Uses the same locking as cancelCommand, so the held state is written after any write from an
     * outdated drain. reason defaults to "manual".
     */
    private synchronized JSONObject holdCommand(JSONObject command, String owner) throws Exception {
        interrupt();
        return store.hold(
            command.getString("jobId"), owner,
            command.optString("reason", "manual"));
    }

    private JSONObject configure(JSONObject command, String cookie) throws Exception {
        long ownerId = command.getLong("ownerId");
        String owner = command.getString("ownerScope");
        // Checks ownerId and ownerScope through BackgroundSyncPolicy before anything else is
        // validated or stored.
        BackgroundSyncPolicy.owner(ownerId, owner);
        String csrf = command.getString("csrf");
        // The CSRF token must be 32 to 128 hexadecimal characters.
        if (!csrf.matches("[a-fA-F0-9]{32,128}")) {
            throw new IllegalArgumentException("Aktarım oturumu eksik.");
        }
        if (cookie == null || cookie.length() > 16 * 1024
            || cookie.indexOf('\r') >= 0 || cookie.indexOf('\n') >= 0
            || !cookie.contains("__Host-oxen_session=")) {
            throw new BackgroundSyncTransfer.Failure(401, "Aktarım için oturum açın.");
        }
        JSONObject previous = store.configuration();
        // Repeating the same active session leaves running transfers alone; a changed owner,
        // cookie or CSRF token, or a paused configuration, interrupts them.
        if (previous == null || previous.optBoolean("paused")
            || !owner.equals(previous.optString("ownerScope"))
            || !cookie.equals(previous.optString("cookie"))
            || !csrf.equals(previous.optString("csrf"))) interrupt();
        JSONObject configuration = new JSONObject()
            .put("ownerId", ownerId).put("ownerScope", owner)
            .put("csrf", csrf).put("cookie", cookie).put("paused", false);
        // Authenticates against the server for a first setup, a paused setup, a new cookie or a
        // new ownerId. If only the CSRF token or the scope changed, the new configuration is
        // simply stored.
        if (previous == null || previous.optBoolean("paused")
            || !cookie.equals(previous.optString("cookie"))
            || ownerId != previous.optLong("ownerId")) {
            new BackgroundSyncTransfer(store, configuration, guard(
                    generation.get(), System.currentTimeMillis() + 120_000),
                SystemClock::elapsedRealtimeNanos).authenticate();
        } else store.configure(configuration);
        // When the account scope changes, the previous owner's queue is paused so it is not
        // drained under the new session.
        if (previous != null && !owner.equals(previous.optString("ownerScope")))
            store.pause(previous.getString("ownerScope"));
        // Makes the current owner's paused receipts pending again with nextTryAt 0, so the next
        // drain can pick them up at once.
        for (JSONObject receipt : store.all(owner)) if ("paused".equals(receipt.optString("status"))) {
            receipt.put("status", "pending").put("nextTryAt", 0);
            receipt.remove("error");
            receipt.remove("httpStatus");
            store.save(receipt);
        }
        return new JSONObject().put("configured", true).put("ownerScope", owner);
    }

    /**
     * wait(1000) releases the lock and rechecks at least once a second, and it returns right away
     * when called from the draining thread itself.
     */
    synchronized void awaitOtherDrain() throws InterruptedException {
        while (draining.get() && drainThread != Thread.currentThread()) wait(1000);
    }

    /**
     * Returns true when work may remain and the job should run again: the run was interrupted, hit
     * a network error, or found due or waiting receipts. Returns false when unconfigured, paused,
     * or out of work.
     */
    boolean drain(long budgetMillis, Progress progress) {
        // A second caller returns true straight away, so its job is rescheduled and does not
        // compete with the running drain.
        if (!draining.compareAndSet(false, true)) return true;
        drainThread = Thread.currentThread();
        // Records the generation once, so every guard and persistEntry call in this run compares
        // against the same value.
        long run = generation.get();
        long deadline = System.currentTimeMillis() + budgetMillis;
        String ownerScope = null;
        try {
            JSONObject configuration = store.configuration();
            if (configuration == null || configuration.optBoolean("paused")) return false;
            ownerScope = configuration.getString("ownerScope");
            BackgroundSyncTransfer transfer = new BackgroundSyncTransfer(
                store, configuration, guard(run, deadline), SystemClock::elapsedRealtimeNanos);
            transfer.authenticate();
            while (true) {
                guard(run, deadline).check();
                JSONObject receipt = null;
                int pending = 0;
                // Each pass counts all pending and syncing receipts, skips those not yet due, and
                // checks each remaining receipt's dependencies.
                for (JSONObject candidate : store.all(ownerScope)) {
                    String status = candidate.optString("status");
                    if (!Arrays.asList("pending", "syncing").contains(status)) continue;
                    pending++;
                    if (candidate.optLong("nextTryAt") > System.currentTimeMillis()) continue;
                    boolean blocked = false;
                    String dependencyStatus = null;
                    for (String dependency
                        : BackgroundSyncPolicy.dependencies(candidate.getJSONObject("job"))) {
                        JSONObject predecessor = store.get(dependency);
                        // A predecessor that is missing from the store or belongs to another owner
                        // blocks the receipt but leaves it pending.
                        if (predecessor == null || !ownerScope.equals(
                                predecessor.getJSONObject("job").optString("ownerScope"))) {
                            blocked = true;
                            break;
                        }
                        String state = predecessor.optString("status");
                        if ("completed".equals(state)) continue;
                        blocked = true;
                        if (Arrays.asList(
                            "missing", "blocked", "error", "canceled").contains(state))
                            dependencyStatus = state;
                        break;
                    }
                    // A job whose dependency ended in failure is marked failed instead of staying pending.
                    if (dependencyStatus != null) {
                        // Example: a predecessor marked "canceled" makes this receipt "blocked"
                        // with httpStatus 409, while a "missing" predecessor gives "missing" with
                        // 410.
                        candidate.put("status", "missing".equals(dependencyStatus)
                                ? "missing" : "blocked")
                            .put("error", "Bu aktarımın bağlı olduğu işlem tamamlanamadı.")
                            .put("httpStatus", "missing".equals(dependencyStatus)
                                ? 410 : 409);
                        // Written under the generation check, so a cancel or hold that ran
                        // meanwhile is not overwritten by this stale snapshot.
                        persistEntry(run, candidate);
                        continue;
                    } else if (blocked) continue;
                    // The first eligible receipt is taken, but the first request-kind receipt
                    // found replaces a non-request choice.
                    if (receipt == null) receipt = candidate;
                    else if ("request".equals(
                            candidate.getJSONObject("job").optString("kind"))
                            && !"request".equals(
                            receipt.getJSONObject("job").optString("kind"))) receipt = candidate;
                }
                progress.update(pending);
                // With nothing eligible, the drain asks for another run only if receipts are still
                // waiting, for example on backoff.
                if (receipt == null) return pending > 0;
                // Saved as syncing before executing, so the receipt is still counted and picked
                // again if the run ends partway through.
                receipt.put("status", "syncing");
                persistEntry(run, receipt);
                try {
                    JSONObject response = transfer.execute(receipt);
                    // Checks again after the transfer, so a response that arrives after an
                    // interrupt or the deadline is not recorded as completed.
                    guard(run, deadline).check();
                    receipt.put("status", "completed")
                        .put("result", response).put("httpStatus", 200);
                    receipt.remove("error");
                    receipt.remove("nextTryAt");
                    persistEntry(run, receipt);
                } catch (BackgroundSyncTransfer.Yield yielded) {
                    // A yield puts the receipt back to pending without counting an attempt, and
                    // the next scan prefers the waiting request.
                    receipt.put("status", "pending");
                    persistEntry(run, receipt);
                } catch (Exception error) {
                    // An outdated run leaves the receipt as it is, because a cancel or hold may
                    // already have changed it.
                    if (run != generation.get()) return true;
                    int status = error instanceof BackgroundSyncTransfer.Failure
                        ? ((BackgroundSyncTransfer.Failure) error).status : 0;
                    String state = BackgroundSyncPolicy.failure(status);
                    int attempts = receipt.optInt("attempts") + 1;
                    receipt.put("status", state).put("attempts", attempts)
                        .put("httpStatus", status).put("error", message(error));
                    if ("pending".equals(state)) {
                        // Backoff doubles from 30000 ms and is capped at 21600000 ms. Example:
                        // attempt 3 waits 120000 ms, and from attempt 11 (30000 × 1024) the cap
                        // applies.
                        long base = 30_000L * (1L << Math.min(attempts - 1, 10));
                        receipt.put("nextTryAt", System.currentTimeMillis() + Math.min(
                            21600000L, base));
                    }
                    persistEntry(run, receipt);
                    if ("paused".equals(state)) {
                        store.pause(ownerScope);
                        return false;
                    }
                    // A failure with an HTTP status moves on to the next receipt. Status 0, a
                    // non-HTTP error, ends the drain and asks for a later run.
                    if (status != 0) continue;
                    return true;
                }
            }
        } catch (Exception error) {
            // Only an authentication failure of the current run pauses the account;
            // an interrupted run stays resumable.
            if (run == generation.get() && ownerScope != null
                && error instanceof BackgroundSyncTransfer.Failure
                && Arrays.asList(401, 402, 403)
                    .contains(((BackgroundSyncTransfer.Failure) error).status)) {
                try { store.pause(ownerScope); } catch (Exception ignored) { }
                return false;
            }
            return true;
        } finally {
            // Clears ownership in finally, so awaitOtherDrain and later drains never wait on a
            // drain that has already ended.
            drainThread = null;
            draining.set(false);
        }
    }

    /**
     * Each guard records one run generation and a wall-clock deadline, and tracks the connection
     * it registered.
     */
    private BackgroundSyncTransfer.Guard guard(long run, long deadline) {
        return new BackgroundSyncTransfer.Guard() {
            private HttpURLConnection owned;
            @Override public void check() throws Exception {
                if (run != generation.get() || Thread.currentThread().isInterrupted()
                    || System.currentTimeMillis() >= deadline) {
                    throw new InterruptedIOException("Aktarım duraklatıldı; kaldığı yerden devam edecek.");
                }
            }
            // Returns true when the current owner has a due, pending request-kind receipt whose
            // dependencies have all completed, so a long transfer can step aside for it.
            @Override public boolean yieldRequested() throws Exception {
                check();
                JSONObject current = store.configuration();
                if (current == null || current.optBoolean("paused")) return false;
                String owner = current.getString("ownerScope");
                for (JSONObject candidate : store.all(owner)) {
                    if (!"pending".equals(candidate.optString("status"))
                        || candidate.optLong("nextTryAt") > System.currentTimeMillis()
                        || !"request".equals(
                            candidate.getJSONObject("job").optString("kind"))) continue;
                    boolean satisfied = true;
                    for (String dependency
                        : BackgroundSyncPolicy.dependencies(candidate.getJSONObject("job"))) {
                        JSONObject receipt = store.get(dependency);
                        if (receipt == null || !owner.equals(
                                receipt.getJSONObject("job").optString("ownerScope"))
                            || !"completed".equals(
                                receipt.optString("status"))) {
                            satisfied = false;
                            break;
                        }
                    }
                    if (satisfied) return true;
                }
                return false;
            }
            @Override public void persistConfiguration(JSONObject configuration) throws Exception {
                // Takes the runtime lock so the check and the configuration write cannot be split
                // by interrupt.
                synchronized (BackgroundSyncRuntime.this) {
                    check();
                    store.configure(configuration);
                }
            }
            @Override public void connection(HttpURLConnection connection) {
                if (connection == null) {
                    // compareAndSet clears active only while it still holds this guard's
                    // connection, so a connection registered later by another guard is kept.
                    if (owned != null) active.compareAndSet(owned, null);
                    owned = null;
                } else {
                    owned = connection;
                    active.set(connection);
                }
            }
        };
    }

    /**
     * Reports whether the configured, unpaused owner has any pending or syncing receipt; any error
     * counts as false.
     */
    boolean pending() {
        try {
            JSONObject configuration = store.configuration();
            if (configuration == null || configuration.optBoolean("paused")) return false;
            for (JSONObject receipt : store.all(configuration.getString("ownerScope"))) {
                if (Arrays.asList("pending", "syncing")
                    .contains(receipt.optString("status"))) return true;
            }
        } catch (Exception ignored) { }
        return false;
    }

    private static String message(Exception error) {
        String value = error.getMessage();
        // Uses a fixed fallback text when the message is null or longer than 1000 characters.
        return value == null || value.length() > 1000
            ? "Aktarım tamamlanamadı; cihazdaki dosyalar korunuyor." : value;
    }
    /**
     * Builds the ok=false reply, and adds httpStatus only when the error is a Failure.
     */
    static JSONObject error(Exception error) {
        JSONObject result = new JSONObject();
        try {
            result.put("ok", false).put("error", message(error));
            if (error instanceof BackgroundSyncTransfer.Failure) {
                result.put("httpStatus", ((BackgroundSyncTransfer.Failure) error).status);
            }
        } catch (Exception ignored) { }
        return result;
    }
}
