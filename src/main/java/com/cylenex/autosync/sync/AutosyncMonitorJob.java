/*
 * Worker that, when autosync is enabled, refreshes the autosync state. If Autosync then reports
 * that a sync is not possible, it schedules WaitForChargerJob and WaitForNetworkJob, whose runs
 * refresh the state again. scheduleSelf queues it under TAG with 60 minutes as an argument, and
 * unscheduleSelf cancels that tag.
 */
package com.cylenex.autosync.sync;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import tt.AppGlobals;
import tt.AppLog;
import tt.WorkScheduler;

public class AutosyncMonitorJob extends Worker {
  private static final String TAG = "AutosyncMonitorJob";

  public AutosyncMonitorJob(Context context, WorkerParameters workerParams) {
    super(context, workerParams);
  }

  @Override
  public ListenableWorker.a doWork() {
    AppLog.info("{}.doWork - enter", TAG);

    if (Autosync.isEnabled()) {
      Autosync.updateState();
      // updateState runs before isSyncPossible, so the check sees the refreshed state rather than
      // the previous one.
      if (!Autosync.isSyncPossible()) {
        // no charger or wifi network -> schedule WaitForCharger and WaitForNetwork jobs
        WaitForChargerJob.scheduleSelf();
        WaitForNetworkJob.scheduleSelf();
      }
    }
    AppLog.info("{}.doWork - exit", TAG);

    return ListenableWorker.a.c();
  }

  static void scheduleSelf() {
    AppLog.info("{}.scheduleSelf", TAG);
    androidx.work.e job = new androidx.work.d.a(AutosyncMonitorJob.class, 60, TimeUnit.MINUTES)
            .a(TAG)
            .b();
    WorkScheduler workManager = WorkScheduler.getInstance(AppGlobals.getContext());
    // Work under TAG is cancelled before the new job is enqueued, so the cancel call cannot hit
    // the job just added.
    workManager.cancelAllByTag(TAG);
    workManager.enqueue(job);
  }

  static void unscheduleSelf() {
    AppLog.info("{}.unscheduleSelf", TAG);
    WorkScheduler workManager = WorkScheduler.getInstance(AppGlobals.getContext());
    workManager.cancelAllByTag(TAG);
  }
}
