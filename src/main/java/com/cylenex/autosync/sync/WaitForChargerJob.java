/*
 * Worker that only refreshes Autosync's state when run. scheduleSelf queues it under TAG together
 * with a constraint built with setRequiresCharging(true), and AutosyncMonitorJob calls
 * scheduleSelf when it finds a sync is not possible.
 */
package com.cylenex.autosync.sync;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import tt.AppGlobals;
import tt.AppLog;
import tt.WorkConstraints;
import tt.WorkScheduler;

public class WaitForChargerJob extends Worker {
  private static final String TAG = "WaitForChargerJob";

  public WaitForChargerJob(Context context, WorkerParameters workerParams) {
    super(context, workerParams);
  }

  @Override
  public ListenableWorker.a doWork() {
    AppLog.info("{}.doWork - enter", TAG);
    Autosync.updateState();
    AppLog.info("{}.doWork - exit", TAG);
    return ListenableWorker.a.c();
  }

  static void scheduleSelf() {
    AppLog.info("{}.scheduleSelf", TAG);
    WorkScheduler workManager = WorkScheduler.getInstance(AppGlobals.getContext());

    androidx.work.c.a builder = new androidx.work.c.a(WaitForChargerJob.class)
            .a(TAG)
            .e(new WorkConstraints.Builder().setRequiresCharging(true).build());
    androidx.work.e job = builder.b();
    // Work under TAG is cancelled before the new job is enqueued, so the cancel cannot hit the job
    // just added; unscheduleSelf cancels the same tag.
    workManager.cancelAllByTag(TAG);
    workManager.enqueue(job);
  }

  static void unscheduleSelf() {
    AppLog.info("{}.unscheduleSelf", TAG);
    WorkScheduler workManager = WorkScheduler.getInstance(AppGlobals.getContext());
    workManager.cancelAllByTag(TAG);
  }
}
