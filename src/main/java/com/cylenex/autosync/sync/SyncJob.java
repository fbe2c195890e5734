/*
 * Worker shared by several scheduled jobs; it picks a sync mode from its own tags and starts a
 * sync through SyncService.
 */
package com.cylenex.autosync.sync;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cylenex.autosync.app.SyncService;

import java.util.Set;

import com.cylenex.logging.L;

public class SyncJob extends Worker {
  public SyncJob(Context context, WorkerParameters workerParams) {
    super(context, workerParams);
  }

  @Override
  public ListenableWorker.Result doWork() {
    L.info("SyncJob.doWork");

    Set<String> tags = getTags();

    // Tags are checked in this order and only the first match starts a sync; if none of them is
    // present, nothing is started but the worker still reports success.
    if (tags.contains("AutosyncJob")) {
      SyncService.startSync(SyncMode.NORMAL_SYNC);
    } else if (tags.contains("RetrySyncJob")) {
      SyncService.startSyncFor(SyncMode.MANUAL_SYNC, -1);
    } else if (tags.contains("InstantUploadJob")) {
      SyncService.startSync(SyncMode.INSTANT_UPLOAD_SYNC);
    }

    return ListenableWorker.Result.success();
  }
}
