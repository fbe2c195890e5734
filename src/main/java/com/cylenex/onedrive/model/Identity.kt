/*
 * Pairs the display name of an identity with its id; both may be null.
 */
package com.cylenex.onedrive.model

import com.google.gson.annotations.SerializedName

class Identity(
    @field:SerializedName("displayName") val DisplayName: String?,
    @field:SerializedName("id") val Id: String?
)
