/*
 * Gathers options for building an EventDispatcher, which reads them through the package-private
 * fields and getters. The constructor turns on exception logging, event inheritance, no-subscriber
 * events and messages, and subscriber-exception events, and it selects a shared cached thread
 * pool. build hands the builder itself to the EventDispatcher constructor. installDefaultInstance
 * does the same, but also stores the result as the one process-wide default.
 */
package app.auth.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBusException;

public class EventDispatcherBuilder {
    /**
     * A single static pool shared by every builder that keeps the default executor.
     */
    private final static ExecutorService CACHED_EXECUTOR = Executors.newCachedThreadPool();

    boolean logSubscriberExceptions;
    boolean ignoreGeneratedIndex;
    boolean strictMethodVerification;
    EventLogger logger;
    MainThreadAccess mainThreadSupport;
    /**
     * Stays null until the first addIndex call, so no list is created when no index is added.
     */
    List indexes;
    boolean eventInheritance;
    boolean throwSubscriberException;
    boolean sendNoSubscriberEvent;
    ExecutorService executorService;
    boolean sendSubscriberExceptionEvent;
    boolean logNoSubscriberMessages;

    EventDispatcherBuilder() {
        this.logSubscriberExceptions = true;
        this.eventInheritance = true;
        this.sendNoSubscriberEvent = true;
        this.logNoSubscriberMessages = true;
        this.sendSubscriberExceptionEvent = true;
        this.executorService = CACHED_EXECUTOR;
    }

    public EventDispatcherBuilder logNoSubscriberMessages(boolean logNoSubscriberMessages) {
        this.logNoSubscriberMessages = logNoSubscriberMessages;
        return this;
    }

    public EventDispatcherBuilder sendNoSubscriberEvent(boolean sendNoSubscriberEvent) {
        this.sendNoSubscriberEvent = sendNoSubscriberEvent;
        return this;
    }

    public EventDispatcherBuilder throwSubscriberException(boolean throwSubscriberException) {
        this.throwSubscriberException = throwSubscriberException;
        return this;
    }

    /**
     * Indexes are kept in the order they are added, and adding the same index twice stores it
     * twice.
     */
    public EventDispatcherBuilder addIndex(SubscriberIndex index) {
        if (indexes == null) {
            indexes = new ArrayList<>();
        }
        indexes.add(index);
        return this;
    }

    public EventDispatcherBuilder logger(EventLogger logger) {
        this.logger = logger;
        return this;
    }

    public EventDispatcher build() {
        return new EventDispatcher(this);
    }

    public EventDispatcher installDefaultInstance() {
        // Locking on the EventDispatcher class makes the check and the assignment one step, so two
        // threads cannot both install a default.
        synchronized (EventDispatcher.class) {
            // Throws when a default is already set, including one set by an earlier call to this
            // method.
            if (EventDispatcher.defaultInstance != null) {
                throw new EventBusException("Default instance already exists. It may be only set once before it's used the first time to ensure consistent behavior.");
            }
            EventDispatcher.defaultInstance = build();
            return EventDispatcher.defaultInstance;
        }
    }

    EventLogger getLogger() {
        EventLogger logger = this.logger;
        // A logger set on the builder wins, and otherwise the default logger is used.
        return logger != null ? logger : EventLogger.Default.get();
    }

    /**
     * Order is the explicit setting, then the Android environment's main-thread access when that
     * environment is available, and otherwise null.
     */
    MainThreadAccess getMainThreadSupport() {
        MainThreadAccess support = this.mainThreadSupport;
        if (support != null) {
            return support;
        }

        return AndroidEnvironment.isAvailable() ? AndroidEnvironment.get().mainThreadAccess : null;
    }
}
