/*
 * Holds the creation and last-modified dates of an item; both are mutable and default to null, so
 * an instance can be built with no arguments.
 */
package com.cylenex.onedrive.model

import com.google.gson.annotations.SerializedName
import java.util.Date

class FileSystemInfo(
    @field:SerializedName("createdDateTime") var createdDateTime: Date? = null,
    @field:SerializedName("lastModifiedDateTime") var lastModifiedDateTime: Date? = null
)
