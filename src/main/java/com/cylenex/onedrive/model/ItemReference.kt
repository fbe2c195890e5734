/*
 * Points to an item by its drive id, id and path; driveId and id can be reassigned, but path
 * cannot.
 */
package com.cylenex.onedrive.model

import com.google.gson.annotations.SerializedName

class ItemReference(
    @field:SerializedName("driveId") var driveId: String? = null,
    @field:SerializedName("id") var id: String? = null,
    @field:SerializedName("path") val path: String? = null
)
