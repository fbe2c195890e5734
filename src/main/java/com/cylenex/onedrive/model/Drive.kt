/*
 * Describes one drive as Gson parses it, with its owner identities, its quota and nullable lists
 * of items, shared items and special items.
 */
package com.cylenex.onedrive.model

import com.google.gson.annotations.SerializedName

/**
 * As a data class, its equality compares all eight properties, including the lists.
 */
data class Drive(
    @field:SerializedName("id") val Id: String?,
    @field:SerializedName("name") val Name: String?,
    @field:SerializedName("driveType") val DriveType: String?,
    @field:SerializedName("owner") val Owner: IdentitySet?,
    @field:SerializedName("quota") val Quota: Quota?,
    @field:SerializedName("items") val Items: List<Item>?,
    @field:SerializedName("shared") val Shared: List<Item>?,
    @field:SerializedName("special") val Special: List<Item>?
)
