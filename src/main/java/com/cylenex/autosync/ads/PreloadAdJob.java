package com.cylenex.autosync.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import tt.ContextHolder;
import tt.DefaultConstructorMarker;
import tt.Intrinsics;
import tt.Log;

/**
 * This worker's only task is to hand an ad preload to the main thread.
 */
public final class PreloadAdJob extends Worker {
    public static final Companion companion = new Companion(null);

    public PreloadAdJob(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(workerParams, "workerParams");
    }

    @Override  // androidx.work.Worker
    public ListenableWorker.Result doWork() {
        Log.debug("{}.doWork", "PreloadAdJob");
        // Run preloadAds on UI thread NOT WORKER THREAD
        new Handler(Looper.getMainLooper()).post(() -> {
            preloadAds();
        });
        // Success is returned as soon as the preload is posted, before it runs, so WorkManager
        // never retries this job even if the preload fails.
        ListenableWorker.Result success = ListenableWorker.Result.success();
        Intrinsics.checkNotNullExpressionValue(success, "success(...)");
        return success;
    }

    private static final void preloadAds() {
        AdManager.Companion.preload();
    }

    public static final class Companion {

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final void unschedule() {
            Log.debug("{}.unscheduleSelf", "PreloadAdJob");
            // The context comes from ContextHolder because the companion has no worker instance to
            // supply one.
            WorkManager workManager = WorkManager.getInstance(ContextHolder.Companion.getContext());
            Intrinsics.checkNotNullExpressionValue(workManager, "getInstance(...)");
            workManager.a("PreloadAdJob");
        }

        private Companion() {}
    }
}
