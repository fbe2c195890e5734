/*
 * Gson mapping for one thumbnail image, holding its content, pixel height and width, and url.
 */
package com.cylenex.onedrive.model

import com.google.gson.annotations.SerializedName

class Thumbnail {
    /**
     * Declared as Any?, so Gson fills it with the generic map, list or primitive value it builds
     * for untyped JSON.
     */
    @SerializedName("content")
    private var Content: Any? = null

    @SerializedName("height")
    private var Height: Int? = null

    @SerializedName("url")
    private var Url: String? = null

    @SerializedName("width")
    private var Width: Int? = null
}
