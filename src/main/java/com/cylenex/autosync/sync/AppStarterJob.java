/*
 * Worker whose run only logs and reports success. scheduleSelf enqueues it through WorkManager as
 * periodic work every 60 minutes, with the first run delayed by 60 minutes and tagged with TAG.
 * unscheduleSelf cancels everything under that tag.
 */
package com.cylenex.autosync.sync;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import com.cylenex.autosync.util.AppContext;
import com.cylenex.logging.L;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

public class AppStarterJob extends Worker {
  private static final String TAG = "AppStarterJob";

  public AppStarterJob(Context context, WorkerParameters workerParams) {
    super(context, workerParams);
  }

  @Override
  public ListenableWorker.Result doWork() {
    L.info("{}.doWork", TAG);

    return ListenableWorker.Result.success();
  }

  public static void scheduleSelf() {
    L.info("{}.scheduleSelf", TAG);
    PeriodicWorkRequest job = new PeriodicWorkRequest.Builder(AppStarterJob.class, 60, TimeUnit.MINUTES)
            .setInitialDelay(60, TimeUnit.MINUTES)
            .addTag(TAG)
            .build();
    WorkManager workManager = WorkManager.getInstance(AppContext.getContext());
    // Cancelling by tag first means a second call to scheduleSelf replaces the earlier periodic
    // job instead of adding another one beside it.
    workManager.cancelAllWorkByTag(TAG);
    workManager.enqueue(job);
  }

  static void unscheduleSelf() {
    L.info("{}.unscheduleSelf", TAG);
    WorkManager workManager = WorkManager.getInstance(AppContext.getContext());
    workManager.cancelAllWorkByTag(TAG);
  }
}
