package com.cylenex.onedrive.model

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * A Graph driveItem. Facets (folder, file, remoteItem, deleted) are present only when they apply,
 * so null means "not that kind". The same class serves as a PATCH or POST body: Gson leaves null
 * fields out, so only what is set is sent.
 */
class Item {
    @SerializedName("id")
    var id: String? = null

    @SerializedName("name")
    var name: String? = null

    @SerializedName("eTag")
    var eTag: String? = null

    /**
     * The content tag: it changes only when the content changes (OneDriveEntry falls back to eTag).
     */
    @SerializedName("cTag")
    var hash: String? = null

    /**
     * The pre-authenticated download URL annotation. Only calls that select it carry it, and the
     * service hands out a new one with each answer, so it is no change mark.
     */
    @SerializedName(value = "@microsoft.graph.downloadUrl", alternate = ["@content.downloadUrl"])
    var downloadUrl: String? = null

    @SerializedName("size")
    var size: Long? = null

    @SerializedName("lastModifiedDateTime")
    var lastModified: Date? = null

    @SerializedName("fileSystemInfo")
    var fileSystemInfo: FileSystemInfo? = null

    @SerializedName("parentReference")
    var parentReference: ItemReference? = null

    @SerializedName("folder")
    var folder: Folder? = null

    @SerializedName("file")
    var file: File? = null

    /**
     * Set on items shared from another drive; it carries the real item's ids and facets.
     */
    @SerializedName("remoteItem")
    var remoteItem: Item? = null

    @SerializedName("deleted")
    var deleted: Deleted? = null
}
