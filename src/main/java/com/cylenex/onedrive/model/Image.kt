/*
 * Holds the height and width of an image as nullable integers that Gson reads.
 */
package com.cylenex.onedrive.model

import com.google.gson.annotations.SerializedName

class Image(
    @field:SerializedName("height") val Height: Int?,
    @field:SerializedName("width") val Width: Int?
)
