/*
 * Holds one page of drives with the link Gson reads from @odata.nextLink.
 */
package com.cylenex.onedrive.model

import com.google.gson.annotations.SerializedName

data class Drives(
    @field:SerializedName("value") val Value: List<Drive>?,
    @field:SerializedName("@odata.nextLink") val Odata_nextLink: String?
)
