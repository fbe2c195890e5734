/*
 * Gson mapping for storage quota figures, in which only used and total can be read from outside.
 */
package com.cylenex.onedrive.model

import com.google.gson.annotations.SerializedName

class Quota {
    @SerializedName("deleted")
    private var Deleted: Long? = null

    @SerializedName("remaining")
    private var Remaining: Long? = null

    @SerializedName("state")
    private var State: String? = null

    /**
     * used and total have public getters but private setters, so callers can read them while only
     * Gson's reflective field writes fill them.
     */
    @SerializedName("used")
    var used: Long? = null
        private set

    @SerializedName("total")
    var total: Long? = null
        private set
}
