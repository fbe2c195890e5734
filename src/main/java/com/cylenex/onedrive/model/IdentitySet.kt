/*
 * Groups the application, device and user identities; any of the three may be null when absent.
 */
package com.cylenex.onedrive.model

import com.google.gson.annotations.SerializedName

class IdentitySet(
    @field:SerializedName("application") val Application: Identity?,
    @field:SerializedName("device") val Device: Identity?,
    @field:SerializedName("user") val User: Identity?
)
