/*
 * Arranges background transfer of queued work. schedule first asks the shared sync runtime whether
 * anything is pending, then registers a persisted job that waits for any network. When the caller
 * is in the foreground and the network is connected, it also starts BackgroundSyncService at once.
 * notification builds the ongoing progress notification that the service shows and refreshes as
 * the remaining count changes.
 */
package com.zalrenia.ders;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

final class BackgroundSyncScheduler {
    private static final int JOB_ID = 810401;

    private BackgroundSyncScheduler() {
    }

    /**
     * Failures are swallowed, so a caller never sees an exception. If the queue cannot be read or
     * the service cannot start, the work is left for the job or a later call.
     */
    static void schedule(Context context, boolean atForeground) {
        try {
            if (!BackgroundSyncRuntime.get(context).pending()) {
                return;
            }
            // Scheduling under the same job id replaces any earlier pending job instead of adding
            // another. Retries back off exponentially from 30 seconds.
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler != null) {
                scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, BackgroundSyncJobService.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPersisted(true)
                        .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                        .build());
            }
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
            // Callers that pass false rely on the job alone, as the service's own cleanup does.
            if (!atForeground || network == null || !network.isConnected()) {
                return;
            }
            Intent service = new Intent(context, BackgroundSyncService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(service);
            } else {
                context.startService(service);
            }
        } catch (RuntimeException ignored) {
            // Servis başlatılamazsa kuyruk olduğu gibi kalır.
        } catch (Exception ignored) {
            // Kuyruk okunamazsa zamanlama atlanır.
        }
    }

    /**
     * Any remainingJobs above zero is shown as a count, so 3 gives "3 aktarım bekliyor..."; zero
     * or less shows the generic text.
     */
    static Notification notification(Context context, int remainingJobs) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "oxenders-background-sync";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    "Ders aktarımları",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Cihazdaki derslerin ve kayıtların internet aktarımı");
            manager.createNotificationChannel(channel);
        }
        Intent open = new Intent(context, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // that opens MainActivity.
        PendingIntent content = PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channelId)
                : new Notification.Builder(context);
        // Ongoing, with an indeterminate bar, and alerting only once, so the service's repeated
        // updates under one id refresh silently.
        return builder
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle("OxenDers eşitleniyor")
                .setContentText(remainingJobs > 0
                        ? remainingJobs + " aktarım bekliyor. Cihazını kilitleyebilirsin."
                        : "Dersler ve kayıtlar internete aktarılıyor.")
                .setContentIntent(content)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(0, 0, true)
                .setCategory(Notification.CATEGORY_PROGRESS)
                .build();
    }
}
