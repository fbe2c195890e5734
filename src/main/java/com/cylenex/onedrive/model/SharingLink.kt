/*
 * Gson mapping for a sharing link record, holding its application identity, token, type and webUrl
 * strings.
 */
package com.cylenex.onedrive.model

import com.google.gson.annotations.SerializedName

class SharingLink {
    /**
     * Application nests an Identity object that Gson reads by the same key rules.
     */
    @SerializedName("application")
    private var Application: Identity? = null

    @SerializedName("token")
    private var Token: String? = null

    @SerializedName("type")
    private var Type: String? = null

    @SerializedName("webUrl")
    private var WebUrl: String? = null
}
