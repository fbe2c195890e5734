package app.auth.ui;

public abstract class ThreadLocalFactory {

    /**
     * Creates a new, empty ThreadLocal; the argument is not used.
     */
    public static final ThreadLocal newThreadLocal(ThreadLocalSource ignored) {
        return new ThreadLocal<>();
    }
}
