/*
 * Runs queued transfers as a foreground data-sync service with at most one worker thread. A start
 * command promotes the service to the foreground and takes a partial wake lock. The worker then
 * waits for any other drain and drains the shared runtime within a fixed budget, updating the
 * notification with the remaining count. However the worker ends, it releases the lock,
 * reschedules leftover work and stops the service. onTimeout and onDestroy interrupt a running
 * worker.
 */
package com.zalrenia.ders;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicBoolean;

public final class BackgroundSyncService extends Service {
    private static final int NOTIFICATION_ID = 810402;
    /**
     * Millisecond budget counted on elapsedRealtime from the worker's start; the wake lock below
     * times out one minute later.
     */
    private static final long TRANSFER_BUDGET = 20_700_000L;
    private final AtomicBoolean running = new AtomicBoolean();
    private Thread worker;
    private PowerManager.WakeLock wakeLock;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // startForeground runs on every start command, even while a worker is active, because
            // a service started with startForegroundService must call it. If the system refuses,
            // the service stops and leaves the queue untouched.
            Notification notification = BackgroundSyncScheduler.notification(this, 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (RuntimeException foregroundStartRejected) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Only the first start creates a worker; later starts while it runs just return.
        if (!running.compareAndSet(false, true)) {
            return START_NOT_STICKY;
        }
        PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (power != null) {
            wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OxenDers:background-sync");
            // Not reference counted, so a single release frees it.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(20_760_000L);
        }
        worker = new Thread(() -> {
            try {
                long deadline = SystemClock.elapsedRealtime() + TRANSFER_BUDGET;
                BackgroundSyncRuntime runtime = BackgroundSyncRuntime.get(this);
                runtime.awaitOtherDrain();
                runtime.drain(
                        Math.max(1, deadline - SystemClock.elapsedRealtime()),
                        remaining -> {
                            NotificationManager notifications = (NotificationManager)
                                    getSystemService(Context.NOTIFICATION_SERVICE);
                            if (notifications != null) {
                                notifications.notify(NOTIFICATION_ID, BackgroundSyncScheduler.notification(this, remaining));
                            }
                        });
            } catch (Exception ignored) {
                // Kalan işler aşağıda yeniden zamanlanır.
            } finally {
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
                running.set(false);
                // Passing false only schedules the persisted job when work remains; it never
                // restarts this service.
                BackgroundSyncScheduler.schedule(this, false);
                stopForeground(true);
                stopSelf();
            }
        }, "OxenDersBackgroundTransfer");
        worker.start();
        return START_NOT_STICKY;
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        if (worker != null) {
            worker.interrupt();
        }
        try {
            // The runtime interrupts the drain only when this worker owns it.
            BackgroundSyncRuntime.get(this).interruptIfOwned(worker);
        } catch (Exception ignored) {
        }
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Only a still-running worker is interrupted; its finally block then does the usual
        // cleanup.
        if (worker != null && running.get()) {
            worker.interrupt();
        }
        if (running.get()) {
            try {
                BackgroundSyncRuntime.get(this).interruptIfOwned(worker);
            } catch (Exception ignored) {
            }
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        super.onDestroy();
    }
}
