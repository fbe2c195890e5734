/*
 * Runs an hourly WorkManager job that asks the shared interstitial ad instance to preload an ad.
 * Each run hands the preload to the main thread and reports success at once, without waiting for
 * the preload to finish. The companion enqueues the job as unique periodic work under one fixed
 * name, and cancels it under the same name.
 */
package com.cylenex.autosync.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cylenex.autosync.util.AppContext;
import com.cylenex.logging.L;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class PreloadAdJob extends Worker {
    public static final Companion companion = new Companion(null);

    public PreloadAdJob(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(workerParams, "workerParams");
    }

    @Override  // androidx.work.Worker
    public ListenableWorker.Result doWork() {
        L.debug("{}.doWork", "PreloadAdJob");
        // Run preloadAds on UI thread NOT WORKER THREAD
        new Handler(Looper.getMainLooper()).post(() -> {
            preloadAds();
        });
        // Success is reported whatever the later preload does, so WorkManager never retries a
        // failed preload.
        ListenableWorker.Result success = ListenableWorker.Result.success();
        Intrinsics.checkNotNullExpressionValue(success, "success(...)");
        return success;
    }

    private static final void preloadAds() {
        InterstitialAds.Companion.getOrCreateInstance().preloadAd();
    }

    /** Preloads an interstitial every hour (a loaded ad is kept 90 minutes), one job at a time. */
    public static void schedule() {
        companion.schedule();
    }

    public static final class Companion {

        /**
         * The marker is ignored. The field above passes null here just to reach the private
         * constructor.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final void schedule() {
            L.debug("{}.schedule", "PreloadAdJob");
            // One hour is above WorkManager's 15-minute minimum period, so the interval is used as
            // given.
            PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(PreloadAdJob.class, 1, TimeUnit.HOURS).build();
            WorkManager.getInstance(AppContext.get())
                    .enqueueUniquePeriodicWork("PreloadAdJob", ExistingPeriodicWorkPolicy.KEEP, request);
        }

        public final void unschedule() {
            L.debug("{}.unscheduleSelf", "PreloadAdJob");
            WorkManager workManager = WorkManager.getInstance(AppContext.get());
            Intrinsics.checkNotNullExpressionValue(workManager, "getInstance(...)");
            // This name must match the one used in schedule, or nothing is cancelled.
            workManager.cancelUniqueWork("PreloadAdJob");
        }

        private Companion() {}
    }
}
