package com.cylenex.autosync.app

/**
 * Name of the app's log file in Utils.getLogDir(); the same name AppBrand.getLogFileName() gives.
 */
object LogFiles {
    fun getLogFileName(): String = "onesyncv2.log"
}
