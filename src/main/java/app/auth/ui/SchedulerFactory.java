/*
 * Builds the Scheduler as a SchedulerImpl from the context, config source and scheduler config,
 * reachable through a package-visible static method.
 */
package app.auth.ui;

import android.content.Context;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;

public abstract class SchedulerFactory {

    static Scheduler createScheduler(Context context, SchedulerConfigSource schedulerConfigSource,
                                     SchedulerConfig config, Clock clock) {
        return new SchedulerImpl(context, schedulerConfigSource, config);
    }
}
