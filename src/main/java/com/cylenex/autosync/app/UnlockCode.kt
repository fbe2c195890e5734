package com.cylenex.autosync.app

/**
 * The unlock code issued for this device (code and the device id it is bound to). Codes come from
 * the licence server, which this build does not call, so there is never a current code and no
 * entered code matches.
 */
class UnlockCode(@JvmField val code: String?, @JvmField val deviceId: String?) {

    companion object {
        @JvmStatic
        fun current(): UnlockCode? = null

        /** Drops the current code once a sync has used it. */
        @JvmStatic
        fun clear() {
        }
    }
}
