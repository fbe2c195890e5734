package com.cylenex.autosync.app

/**
 * Id of this installation as SyncApp learns it from the AppSet API ("dev-" or "app-" and the
 * AppSet id); empty until the AppSet listener has run.
 */
object Installation {
    var installId: String = ""
}
