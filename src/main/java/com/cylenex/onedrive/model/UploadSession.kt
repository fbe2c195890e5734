/*
 * Gson mapping for an upload session reply, readable by callers but written only by Gson through
 * private setters.
 */
package com.cylenex.onedrive.model

import com.google.gson.annotations.SerializedName

import java.util.Date

class UploadSession {
    @SerializedName("expirationDateTime")
    var expirationDateTime: Date? = null
        private set

    /**
     * Each entry is kept as the raw string from the JSON array, and no range parsing happens here.
     */
    @SerializedName("nextExpectedRanges")
    var nextExpectedRanges: MutableList<String>? = null
        private set

    @SerializedName("uploadUrl")
    var uploadUrl: String? = null
        private set
}
