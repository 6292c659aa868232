/*
 * Polls a JSON release manifest while the host activity is in the foreground and, when that
 * manifest lists a newer build of this app, shows a dialog that offers to open the download link.
 * onResume starts a main-thread poll. Each check runs fetchCandidate on one daemon worker thread
 * and posts the result back to the main thread, where showCandidate builds the dialog. A
 * generation counter, raised by onPause, marks work from an earlier foreground period as stale, so
 * both threads drop it. ReleasePolicy supplies the manifest URL, the expected package and the
 * checks that produce the download URL.
 */
package com.zalrenia.updates;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public final class ApkUpdateChecker {
  /**
   * This is both the minimum gap between network checks and the poll period.
   */
  private static final long CHECK_INTERVAL_MS = 30_000;
  /**
   * One day in milliseconds; a version the user put off stays hidden this long.
   */
  private static final long SNOOZE_MS = 24 * 60 * 60 * 1000L;
  /**
   * This cap is checked against Content-Length and again while the body is read.
   */
  private static final int MAX_MANIFEST_BYTES = 128 * 1024;

  private static final class Candidate {
    final long versionCode;
    final String version;
    final String downloadUrl;

    Candidate(final long versionCode, final String version, final String downloadUrl) {
      this.versionCode = versionCode;
      this.version = version;
      this.downloadUrl = downloadUrl;
    }
  }

  private final WeakReference<Activity> activityRef;
  private final SharedPreferences preferences;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * A single thread means at most one fetch runs at a time, and a daemon thread does not keep the
   * process alive.
   */
  private final ExecutorService worker =
      Executors.newSingleThreadExecutor(
          runnable -> {
            final Thread thread = new Thread(runnable, "OxenAPKUpdates");
            thread.setDaemon(true);
            return thread;
          });
  /**
   * Holds the in-flight request so that cancelPending can disconnect it and end a blocked connect
   * or read on the worker.
   */
  private final AtomicReference<HttpURLConnection> connection = new AtomicReference<>();
  private final String appKey;
  private final String appName;
  private final String packageName;
  private final long installedVersionCode;
  private final String installedVersion;

  private volatile boolean disposed;
  private volatile boolean foreground;
  /**
   * Raised by each onPause; a check captures it at start, and its result counts only while the two
   * values still match.
   */
  private volatile long generation;
  /**
   * Starting one interval in the past means the first check is never throttled: for any
   * elapsedRealtime of 0 or more, now minus -30000 is at least 30000.
   */
  private long lastCheck = -CHECK_INTERVAL_MS;
  /**
   * The version code whose download was launched; it is not offered again for the life of this
   * object.
   */
  private long offeredVersionCode = -1;
  private boolean checking;
  private Future<?> pending;
  /**
   * The last fetched result, shown again within the interval without a new request.
   */
  private Candidate availableCandidate;
  private AlertDialog dialog;

  /**
   * Reschedules itself after each check, so checks repeat every interval until a pause, a dispose
   * or a finishing or destroyed activity stops the chain.
   */
  private final Runnable poll =
      () -> {
        if (!foreground || disposed || !isActivityUsable()) return;
        checkForUpdate();
        scheduleNextCheck();
      };

  public ApkUpdateChecker(
      final Activity activity, final String appKey, final String appName) {
    this.activityRef = new WeakReference<>(activity);
    this.appKey = appKey;
    this.appName = appName;
    this.packageName = activity.getPackageName();
    this.preferences =
        activity.getSharedPreferences("oxen_apk_updates", Activity.MODE_PRIVATE);

    // -1 means unknown: onResume then never starts checks, and shouldOffer refuses any offer.
    long versionCode = -1;
    String version = "";
    // An unknown appKey maps to null and fails this test, so its version stays unknown.
    if (packageName.equals(ReleasePolicy.expectedPackage(appKey))) {
      try {
        final PackageInfo info = activity.getPackageManager().getPackageInfo(packageName, 0);
        // getLongVersionCode exists from API 28; older releases use the int field.
        versionCode =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode()
                : info.versionCode;
        version = info.versionName == null ? "" : info.versionName;
      } catch (final Exception ignored) {
      }
    }
    this.installedVersionCode = versionCode;
    this.installedVersion = version;
  }

  public void onResume() {
    if (disposed) return;
    foreground = true;
    if (installedVersionCode < 0 || !isActivityUsable()) return;
    // Scheduling before the immediate check puts the next poll one full interval after resume.
    scheduleNextCheck();
    checkForUpdate();
  }

  private void scheduleNextCheck() {
    // Removing first keeps at most one poll queued on the handler.
    mainHandler.removeCallbacks(poll);
    mainHandler.postDelayed(poll, CHECK_INTERVAL_MS);
  }

  private void checkForUpdate() {
    final long now = SystemClock.elapsedRealtime();
    // Within the interval a cached result is shown again instead of fetched again, for example
    // after a pause dismissed its dialog.
    if (availableCandidate != null && now - lastCheck < CHECK_INTERVAL_MS) {
      showCandidate(availableCandidate, generation);
    }
    // The checking flag blocks a second fetch while one is in flight.
    if (now - lastCheck < CHECK_INTERVAL_MS || checking) return;
    lastCheck = now;
    checking = true;
    final long checkGeneration = generation;
    pending =
        worker.submit(
            () -> {
              final Candidate candidate = fetchCandidate(checkGeneration);
              // The ways this test can fail all come from onPause or dispose, which also clear
              // checking.
              if (!isCurrent(checkGeneration)) return;
              mainHandler.post(
                  () -> {
                    // Checked again on the main thread because a pause may fall between the post
                    // and its run.
                    if (!isCurrent(checkGeneration)) return;
                    checking = false;
                    pending = null;
                    // A null result also clears the cached candidate.
                    availableCandidate = candidate;
                    if (candidate != null) showCandidate(candidate, checkGeneration);
                  });
            });
  }

  public void onPause() {
    foreground = false;
    generation++;
    // An interrupted check does not use up the interval, so the next onResume fetches at once.
    if (checking) lastCheck = -CHECK_INTERVAL_MS;
    checking = false;
    cancelPending();
    // A null token removes every queued poll and every posted result callback on this handler.
    mainHandler.removeCallbacksAndMessages(null);
    // Dismissing does not fire the cancel listener, so a pause does not snooze the offer.
    dismissDialog();
  }

  public void dispose() {
    if (disposed) return;
    disposed = true;
    // disposed is already true here, so isCurrent fails on the worker before onPause finishes.
    onPause();
    worker.shutdownNow();
    activityRef.clear();
  }

  private boolean isCurrent(final long checkGeneration) {
    return !disposed
        && foreground
        && generation == checkGeneration
        && !Thread.currentThread().isInterrupted();
  }

  private boolean isActivityUsable() {
    final Activity activity = activityRef.get();
    return activity != null && !activity.isFinishing() && !activity.isDestroyed();
  }

  private void cancelPending() {
    if (pending != null) pending.cancel(true);
    pending = null;
    // Disconnecting the live request makes a blocked connect or read on the worker fail, which
    // ends the fetch.
    final HttpURLConnection active = connection.getAndSet(null);
    if (active != null) active.disconnect();
  }

  private void dismissDialog() {
    final AlertDialog current = dialog;
    // The field is cleared before dismiss, so the dismiss listener finds it already null.
    dialog = null;
    if (current != null) current.dismiss();
  }

  private Candidate fetchCandidate(final long checkGeneration) {
    HttpURLConnection request = null;
    try {
      if (!isCurrent(checkGeneration)) return null;
      request =
          (HttpURLConnection)
              new URL(ReleasePolicy.MANIFEST_URL + "?t=" + System.currentTimeMillis())
                  .openConnection();
      // This is published before the next isCurrent test, so a pause after that test can find the
      // request and disconnect it.
      connection.set(request);
      if (!isCurrent(checkGeneration)) return null;
      request.setConnectTimeout(6_000);
      request.setReadTimeout(6_000);
      request.setUseCaches(false);
      // Redirects are not followed, so a 3xx response returns null below.
      request.setInstanceFollowRedirects(false);
      request.setRequestProperty("Accept", "application/json");
      request.setRequestProperty("Cache-Control", "no-cache, no-store");
      request.setRequestProperty("Pragma", "no-cache");

      // A Content-Length of -1 (unknown) passes here, and the read loop then enforces the cap.
      if (request.getResponseCode() != HttpURLConnection.HTTP_OK
          || request.getContentLengthLong() > MAX_MANIFEST_BYTES) {
        return null;
      }
      final ByteArrayOutputStream body = new ByteArrayOutputStream();
      try (InputStream input = request.getInputStream()) {
        final byte[] chunk = new byte[4096];
        int count;
        while ((count = input.read(chunk)) != -1) {
          // Example: with 130,000 bytes already read, a 4,096-byte chunk gives 134,096, which
          // exceeds 131,072, so the fetch returns null.
          if (!isCurrent(checkGeneration) || body.size() + count > MAX_MANIFEST_BYTES) return null;
          body.write(chunk, 0, count);
        }
      }
      if (!isCurrent(checkGeneration)) return null;
      final JSONObject applications =
          new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8))
              .optJSONObject("applications");
      final JSONObject release = applications == null ? null : applications.optJSONObject(appKey);
      if (release == null) return null;

      final String manifestPackage = text(release, "application_id");
      final long versionCode = integer(release, "version_code");
      final String version = text(release, "version");
      // The entry must name this exact package and carry a version code above the installed one.
      if (!packageName.equals(manifestPackage)
          || !ReleasePolicy.shouldOffer(installedVersionCode, versionCode)) {
        return null;
      }
      final String downloadUrl =
          ReleasePolicy.resolveDownloadUrl(
              appKey,
              manifestPackage,
              text(release, "filename"),
              version,
              versionCode,
              integer(release, "bytes"),
              text(release, "sha256"),
              text(release, "download_url"));
      return downloadUrl == null ? null : new Candidate(versionCode, version, downloadUrl);
    } catch (final Exception ignored) {
      // Any failure, whether network, JSON or policy, becomes null, meaning no update.
      return null;
    } finally {
      if (request != null) {
        // Clears the shared slot only if it still holds this request.
        connection.compareAndSet(request, null);
        request.disconnect();
      }
    }
  }

  /**
   * Returns the value only when it is stored as a JSON string; a missing key or another type gives
   * null.
   */
  private static String text(final JSONObject object, final String name) {
    final Object value = object.opt(name);
    return value instanceof String ? (String) value : null;
  }

  private static long integer(final JSONObject object, final String name) {
    final Object value = object.opt(name);
    // Only integral JSON numbers count; 5.0 or "5" gives -1, which the later checks reject.
    return value instanceof Integer || value instanceof Long ? ((Number) value).longValue() : -1;
  }

  private boolean isSnoozed(final long versionCode) {
    final long snoozedCode = preferences.getLong(appKey + ".snoozed_code", -1);
    final long snoozedAt = preferences.getLong(appKey + ".snoozed_at", 0);
    final long age = System.currentTimeMillis() - snoozedAt;
    // A snooze holds only for the same version code within 24 hours, so a newer code shows at
    // once; a clock set back before snoozedAt gives a negative age and ends the snooze.
    return snoozedCode == versionCode && age >= 0 && age < SNOOZE_MS;
  }

  private void snooze(final long versionCode) {
    preferences
        .edit()
        .putLong(appKey + ".snoozed_code", versionCode)
        .putLong(appKey + ".snoozed_at", System.currentTimeMillis())
        .apply();
  }

  private void showCandidate(final Candidate candidate, final long checkGeneration) {
    // The dialog test stops a second dialog from stacking on an open one.
    if (!isCurrent(checkGeneration)
        || !isActivityUsable()
        || dialog != null
        || offeredVersionCode == candidate.versionCode
        || isSnoozed(candidate.versionCode)) {
      return;
    }
    final Activity activity = activityRef.get();
    if (activity == null) return;
    final String installedLabel =
        installedVersion.isEmpty() ? Long.toString(installedVersionCode) : installedVersion;
    dialog =
        new AlertDialog.Builder(activity)
            .setTitle("Yeni APK sürümü hazır")
            .setMessage(
                appName
                    + "\nKurulu sürüm: "
                    + installedLabel
                    + "\nYeni sürüm: "
                    + candidate.version
                    + "\n\nYeni APK'yı indirip mevcut uygulamanın üzerine kurabilirsiniz.")
            .setPositiveButton(
                "Şimdi indir",
                (ignored, which) -> {
                  // A click can arrive after a pause, and a stale generation ignores it.
                  if (!isCurrent(checkGeneration) || !isActivityUsable()) return;
                  final Activity currentActivity = activityRef.get();
                  if (currentActivity == null) return;
                  try {
                    currentActivity.startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(candidate.downloadUrl)));
                    // Recorded only after the view intent starts without throwing, so a failed
                    // launch leaves the version open to another offer.
                    offeredVersionCode = candidate.versionCode;
                  } catch (final Exception launchFailed) {
                  }
                })
            .setNegativeButton("Sonra", (ignored, which) -> snooze(candidate.versionCode))
            .setOnCancelListener(ignored -> snooze(candidate.versionCode))
            .create();
    // Clearing the field on dismissal lets a later check show a new dialog.
    dialog.setOnDismissListener(ignored -> dialog = null);
    dialog.show();
  }
}
