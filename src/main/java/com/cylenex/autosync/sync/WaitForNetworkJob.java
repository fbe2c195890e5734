/*
 * Worker that only refreshes Autosync's state when run. scheduleSelf queues two instances of it:
 * one tagged WaitForAnyNetwork with network type CONNECTED, and one tagged WaitForUnmeteredNetwork
 * with network type UNMETERED. Either kind of network can therefore lead to a state refresh, and
 * unscheduleSelf cancels both tags.
 */
package com.cylenex.autosync.sync;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import tt.AppGlobals;
import tt.AppLog;
import tt.WorkConstraints;
import tt.WorkScheduler;

public class WaitForNetworkJob extends Worker {
  private static final String TAG = "WaitForNetworkJob";

  public WaitForNetworkJob(Context context, WorkerParameters workerParams) {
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

    androidx.work.c.a builder;
    androidx.work.e job;

    builder = new androidx.work.c.a(WaitForNetworkJob.class)
            .a("WaitForAnyNetwork")
            .e(new WorkConstraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build());
    job = builder.b();
    // Each job has its own tag and is cancelled and enqueued separately. TAG is used here only in
    // log messages and never as a work tag, so each job must be cancelled under its own tag.
    workManager.cancelAllByTag("WaitForAnyNetwork");
    workManager.enqueue(job);

    builder = new androidx.work.c.a(WaitForNetworkJob.class)
            .a("WaitForUnmeteredNetwork")
            .e(new WorkConstraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED).build());
    job = builder.b();
    workManager.cancelAllByTag("WaitForUnmeteredNetwork");
    workManager.enqueue(job);
  }

  static void unscheduleSelf() {
    AppLog.info("{}.unscheduleSelf", TAG);
    WorkScheduler workManager = WorkScheduler.getInstance(AppGlobals.getContext());
    workManager.cancelAllByTag("WaitForAnyNetwork");
    workManager.cancelAllByTag("WaitForUnmeteredNetwork");
  }
}
