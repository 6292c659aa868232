/*
 * Runs the background sync drain on its own thread with a 480000 ms budget when the system starts
 * this job, and reports completion only if the job was not stopped first.
 */
package com.zalrenia.ders;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.concurrent.atomic.AtomicBoolean;

public final class BackgroundSyncJobService extends JobService {
    private final AtomicBoolean stopped = new AtomicBoolean();
    private Thread worker;

    @Override public boolean onStartJob(JobParameters parameters) {
        stopped.set(false);
        worker = new Thread(() -> {
            boolean reschedule = true;
            try {
                reschedule = BackgroundSyncRuntime.get(BackgroundSyncJobService.this)
                    .drain(480000L, pending -> { });
            } catch (Exception ignored) { }
            // After onStopJob the system already treats the job as ended, so jobFinished is called
            // only when no stop came in.
            if (!stopped.get()) jobFinished(parameters, reschedule);
        }, "OxenDersBackgroundRetry");
        worker.start();
        return true;
    }

    @Override public boolean onStopJob(JobParameters parameters) {
        stopped.set(true);
        try {
            // Only cancels the drain if this job's worker thread is the one currently draining.
            BackgroundSyncRuntime.get(this).interruptIfOwned(worker);
        } catch (Exception ignored) { }
        return true;
    }
}
