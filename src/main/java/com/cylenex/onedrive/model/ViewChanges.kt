/*
 * Gson mapping for one page of a change feed: changed items plus paging, token and resync markers.
 */
package com.cylenex.onedrive.model

import com.google.gson.annotations.SerializedName

class ViewChanges {
    @SerializedName("@changes.hasMoreChanges")
    private var HasMoreChanges: Boolean = false

    @SerializedName("value")
    private var Items: MutableList<Item>? = null

    @SerializedName("@changes.resync")
    private var Resync: String? = null

    @SerializedName("@changes.token")
    private var Token: String? = null

    @SerializedName("@odata.nextLink")
    private var Odata_nextLink: String? = null
}
