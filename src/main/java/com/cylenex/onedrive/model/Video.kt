/*
 * Gson mapping for video metadata, holding bitrate, duration, height and width as nullable Longs.
 */
package com.cylenex.onedrive.model

import com.google.gson.annotations.SerializedName

class Video {
    /**
     * Each field is Long?, so a missing key stays null rather than zero.
     */
    @SerializedName("bitrate")
    private var Bitrate: Long? = null

    @SerializedName("duration")
    private var Duration: Long? = null

    @SerializedName("height")
    private var Height: Long? = null

    @SerializedName("width")
    private var Width: Long? = null
}
