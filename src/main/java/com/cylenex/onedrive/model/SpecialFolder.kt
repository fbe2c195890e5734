/*
 * Gson mapping that keeps only the name key of a special-folder record.
 */
package com.cylenex.onedrive.model

import com.google.gson.annotations.SerializedName

class SpecialFolder {
    @SerializedName("name")
    private var Name: String? = null
}
