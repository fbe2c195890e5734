package app.auth.ui

/**
 * The local-file start step SyncApp.onCreate runs last. The first commit names the step but holds
 * no body for it anywhere, so it runs nothing until its work is known.
 */
object SyncFileRef {
    fun initialize() {
    }
}
