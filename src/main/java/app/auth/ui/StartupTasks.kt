package app.auth.ui

/**
 * The start step SyncApp.onCreate runs after the lifecycle callbacks. The first commit names the
 * step but holds no body for it anywhere, so it runs nothing until its work is known.
 */
object StartupTasks {
    fun run() {
    }
}
