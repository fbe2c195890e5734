/*
 * Groups up to four Thumbnail sizes under one id, and any size whose key is absent stays null.
 */
package com.cylenex.onedrive.model

import com.google.gson.annotations.SerializedName

class ThumbnailSet {
    @SerializedName("id")
    private var Id: String? = null

    /**
     * Each size reuses the Thumbnail mapping, so one nested object is read per key.
     */
    @SerializedName("large")
    private var Large: Thumbnail? = null

    @SerializedName("medium")
    private var Medium: Thumbnail? = null

    @SerializedName("small")
    private var Small: Thumbnail? = null

    @SerializedName("source")
    private var Source: Thumbnail? = null
}
