/*
 * Describes a storage volume either from a platform StorageVolume or from an explicit uuid, and
 * builds the intent that asks the user for access to it. The uuid constructor marks the volume
 * mounted; the volume constructor leaves mounted false until it is set.
 */
package com.cylenex.autosync.util

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.storage.StorageVolume
import android.provider.DocumentsContract

class StorageInfo {
    var name: String
    var path: String?
    private val storageVolume: StorageVolume?
    private var uuid: String? = null
    var mounted: Boolean = false

    constructor(
        name: String,
        path: String?,
        storageVolume: StorageVolume
    ) {
        this.name = name
        this.path = path
        this.storageVolume = storageVolume
    }

    constructor(
        name: String,
        path: String,
        uuid: String
    ) {
        this.name = name
        this.path = path
        this.uuid = uuid
        this.mounted = true
        this.storageVolume = null
    }

    fun createOpenDocumentIntent(): Intent? {
        // Android Q and later use the volume's document-tree picker, and N to P its access request
        // for the whole volume. Otherwise a tree picker starts at the external storage provider
        // root for the uuid, with %3A as an encoded colon. With neither a volume nor a uuid the
        // result is null.
        return if (storageVolume != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            storageVolume.createOpenDocumentTreeIntent()
        } else if (storageVolume != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            storageVolume.createAccessIntent(null)
        } else if (getUuid() != null) {
            val uri = Uri.parse("content://$EXTERNAL_STORAGE_PROVIDER/tree/${getUuid()}%3A/document/${getUuid()}%3A")
            Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri)
        } else {
            null
        }
    }

    fun getUuid(): String? {
        // An explicit uuid wins; otherwise the uuid comes from the volume on N and later, else it
        // is null.
        if (uuid != null) return uuid
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && storageVolume != null) storageVolume.uuid else null
    }

    companion object {
        private const val EXTERNAL_STORAGE_PROVIDER = "com.android.externalstorage.documents"
    }
}
