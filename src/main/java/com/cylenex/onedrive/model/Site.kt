/*
 * Gson mapping for one site, read from displayName, id, name and webUrl keys.
 */
package com.cylenex.onedrive.model

import com.google.gson.annotations.SerializedName

class Site {
    /**
     * displayName and id can be read by callers, and only Gson's reflective writes set them,
     * because their setters are private.
     */
    @SerializedName("displayName")
    var displayName: String? = null
        private set

    @SerializedName("id")
    var id: String? = null
        private set

    @SerializedName("name")
    private var Name: String? = null

    @SerializedName("webUrl")
    private var WebUrl: String? = null
}
