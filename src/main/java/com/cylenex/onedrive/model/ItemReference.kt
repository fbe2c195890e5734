package com.cylenex.onedrive.model

import com.google.gson.annotations.SerializedName

/**
 * DriveId and Id are var so a reference can be filled in after construction. Path is read-only.
 */
class ItemReference(
    @field:SerializedName("driveId") var DriveId: String?,
    @field:SerializedName("id") var Id: String?,
    @field:SerializedName("path") val Path: String?
)
