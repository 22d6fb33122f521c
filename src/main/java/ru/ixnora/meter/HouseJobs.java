/*
 * Runs scheduled background work on a new thread and reports completion: job 18042 runs the
 * version check and then the poll, any other id runs due and runPending.
 */
package ru.ixnora.meter;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class HouseJobs extends JobService {
    @Override
    public boolean onStartJob(JobParameters parameters) {
        new Thread(() -> {
            boolean failed = false;
            try {
                if (parameters.getJobId() == 18_042)
                    try {
                        // If checkVersion throws, the poll still runs before the exception reaches
                        // the outer catch.
                        Platform18.checkVersion(this, false);
                    } finally {
                        MissedTransfer21.poll(this);
                    }
                else {
                    Platform18.due(this);
                    AutoCopies.runPending(this);
                }
            } catch (Exception ignored) {
                // jobFinished with true asks the scheduler to reschedule.
                failed = true;
            }
            jobFinished(parameters, failed);
        }).start();
        // True tells the scheduler the work continues until jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        // Requests rescheduling when stopped early; the worker thread is not interrupted.
        return true;
    }
}
