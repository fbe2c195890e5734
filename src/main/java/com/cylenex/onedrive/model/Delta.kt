/*
 * Holds one delta page: its items plus the deltaLink, nextLink and token strings, each of which is
 * null when absent.
 */
package com.cylenex.onedrive.model

import com.google.gson.annotations.SerializedName

class Delta(
    @field:SerializedName("@odata.deltaLink") val DeltaLink: String?,
    @field:SerializedName("@odata.nextLink") val NextLink: String?,
    @field:SerializedName("@delta.token") val Token: String?,
    @field:SerializedName("value") val Value: List<Item>?
)
