/*
 * One page of Site objects, with the following page's link taken from the @odata.nextLink key.
 */
package com.cylenex.onedrive.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor.
 */
data class Sites(
    @SerializedName("value")
    var Value: MutableList<Site>? = null,
    @SerializedName("@odata.nextLink")
    var Odata_nextLink: String? = null
)
