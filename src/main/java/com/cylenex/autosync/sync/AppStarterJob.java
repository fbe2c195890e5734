package com.cylenex.autosync.sync;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import tt.AppGlobals;
import tt.AppLog;
import tt.WorkScheduler;

/**
 * The job only logs when it runs; its purpose is to be scheduled.
 */
public class AppStarterJob extends Worker {
  private static final String TAG = "AppStarterJob";

  public AppStarterJob(Context context, WorkerParameters workerParams) {
    super(context, workerParams);
  }

  @Override
  public ListenableWorker.a doWork() {
    AppLog.info("{}.doWork", TAG);

    return ListenableWorker.a.c();
  }

  public static void scheduleSelf() {
    AppLog.info("{}.scheduleSelf", TAG);
    // Both the 60-minute values are passed as given, and TAG is the only key that later calls use
    // to find this job.
    androidx.work.e job = new androidx.work.d.a(AppStarterJob.class, 60, TimeUnit.MINUTES)
            .f(60, TimeUnit.MINUTES)
            .a(TAG)
            .b();
    WorkScheduler workManager = WorkScheduler.getInstance(AppGlobals.getContext());
    // The cancel runs before the enqueue, so repeated calls replace the queued job under TAG
    // instead of adding another one.
    workManager.cancelAllByTag(TAG);
    workManager.enqueue(job);
  }

  static void unscheduleSelf() {
    AppLog.info("{}.unscheduleSelf", TAG);
    WorkScheduler workManager = WorkScheduler.getInstance(AppGlobals.getContext());
    workManager.cancelAllByTag(TAG);
  }
}
