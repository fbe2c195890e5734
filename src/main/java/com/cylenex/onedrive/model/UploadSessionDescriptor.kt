/*
 * Describes an item for an upload session request, holding its FileSystemInfo and a name.
 */
package com.cylenex.onedrive.model

import com.google.gson.annotations.SerializedName

class UploadSessionDescriptor {
    @SerializedName("fileSystemInfo")
    var fileSystemInfo: FileSystemInfo? = null

    @SerializedName("name")
    private var Name: String? = null
}
