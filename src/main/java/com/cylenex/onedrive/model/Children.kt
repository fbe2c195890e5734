/*
 * Holds one page of child items together with the link Gson reads from @odata.nextLink.
 */
package com.cylenex.onedrive.model

import com.google.gson.annotations.SerializedName

data class Children(
    @field:SerializedName("value") val Children: List<Item>,
    @field:SerializedName("@odata.nextLink") val Odata_nextLink: String?
)
