/*
 * Wraps one OneDrive drive item as a RemoteEntry for the sync layer. Instances come from Builder,
 * which copies every collected field into a fresh entry, or from companion factories. fromItem
 * maps an API Item and resolves shared items to their remote item, fromRootItem places a site's
 * root under the site's path, and createFolder makes a bare folder at "/". Callers see the item's
 * path as the stored parent path joined with the name. Setters are private, so only this class,
 * its Builder and companion change fields after construction.
 */
package com.cylenex.onedrive

import com.cylenex.autosync.sync.remote.RemoteEntry
import com.cylenex.onedrive.model.Item
import java.io.File

/**
 * The private constructor leaves Builder and the companion factories as the only ways to create an
 * entry.
 */
class OneDriveEntry private constructor() : RemoteEntry() {
    var driveId: String? = null
        private set
    private var id: String? = null
    private var name: String = ""
    private var parentPath: String = ""
    private var parentId: String? = null
    private var remote = false
    private var type: String? = null
    private var size = 0L
    private var lastModified = 0L
    private var clientModified = 0L
    /**
     * Holds the content hash that fromItem picks, QuickXor or SHA-1, rather than the item's own
     * eTag; the item's eTag can end up in hash instead.
     */
    var eTag: String? = null
        private set
    private var hash: String? = null
    /** Where the content can be fetched; only look-ups of a single item carry it. */
    var downloadUrl: String? = null
        private set
    override fun getId(): String? = id
    override fun getName(): String = name
    override fun getSize(): Long = size
    override fun getMediaPath(): String = getPath3()
    fun path(): String = getPath3()
    fun driveId(): String? = driveId
    fun itemId(): String? = id
    fun isRemote(): Boolean = remote
    fun getParentId(): String? = parentId

    /**
     * fromItem sets type to "file", "folder" or "unknown", so an "unknown" entry is false for both
     * isFile() and isFolder().
     */
    fun isFile(): Boolean = "file" == type

    override fun getFileSize(): Long = size

    // Prefers the client-side modification time when it is known
    fun getClientModifiedTime(): Long = if (clientModified > 0) clientModified else lastModified

    /**
     * For non-folders this returns hash, which fromItem fills with the item's hash or, when that
     * is null, its eTag.
     */
    override val link: String?
        get() {
            return if (isFolder()) {
                null
            } else {
                hash
            }
        }

    fun getPath(): String = parentPath

    /**
     * Joins the parent path and the name, for example parent "/Docs" and name "a.txt" give
     * "/Docs/a.txt", and parent "/" gives "/a.txt".
     */
    fun getPath3(): String = File(getPath(), name).path

    override fun isFolder(): Boolean = "folder" == type

    /**
     * Every entry reports itself as not visible, whatever its type.
     */
    override val isVisible: Boolean get() = false
    override fun getModifiedTime(): Long = lastModified

    class Builder {
        private var driveId: String? = null
        private var id: String? = null
        private var name: String = ""
        private var parentPath: String = ""
        private var remote = false
        private var size = 0L
        private var lastModified = 0L
        private var clientModified = 0L
        private var type: String? = null
        private var eTag: String? = null
        private var hash: String? = null
        private var parentId: String? = null
        fun setDriveId(driveId: String?): Builder {
            this.driveId = driveId
            return this
        }

        fun setId(id: String?): Builder {
            this.id = id
            return this
        }

        fun setName(name: String): Builder {
            this.name = name
            return this
        }

        fun setParentPath(parentPath: String): Builder {
            this.parentPath = parentPath
            return this
        }

        fun setRemote(remote: Boolean): Builder {
            this.remote = remote
            return this
        }

        fun setSize(size: Long): Builder {
            this.size = size
            return this
        }

        fun setLastModified(lastModified: Long): Builder {
            this.lastModified = lastModified
            return this
        }

        fun setClientModified(clientModified: Long): Builder {
            this.clientModified = clientModified
            return this
        }

        fun setType(type: String?): Builder {
            this.type = type
            return this
        }

        fun setETag(eTag: String?): Builder {
            this.eTag = eTag
            return this
        }

        fun setHash(hash: String?): Builder {
            this.hash = hash
            return this
        }

        fun setParentId(parentId: String?): Builder {
            this.parentId = parentId
            return this
        }

        /**
         * Builder has no download URL field, so any entry it builds starts with downloadUrl null
         * until fromItem sets it.
         */
        fun build(): OneDriveEntry {
            val entry = OneDriveEntry()
            entry.driveId = driveId
            entry.id = id
            entry.name = name
            entry.parentPath = parentPath
            entry.remote = remote
            entry.type = type
            entry.size = size
            entry.lastModified = lastModified
            entry.clientModified = clientModified
            entry.eTag = eTag
            entry.hash = hash
            entry.parentId = parentId
            return entry
        }
    }

    companion object {
        /**
         * quickXor chooses which file hash goes into eTag. For example, with quickXor true and
         * only a SHA-1 present, eTag is null. Folders have no file facet, so their eTag is always
         * null.
         */
        fun fromItem(parent: String?, item: Item, quickXor: Boolean): OneDriveEntry {
            // Shared items carry their real metadata in the remote item
            val resolved = item.remoteItem ?: item
            val fileQuickXor = resolved.file?.hashes?.quickXorHash
            val fileSha1 = resolved.file?.hashes?.sha1Hash
            val hash = resolved.hash ?: resolved.eTag
            // Missing data maps to fixed values: a null parent becomes "/", a missing size becomes
            // -1, and missing times become 0. A zero client time makes getClientModifiedTime() fall back to
            // lastModified. An item that is neither folder nor file gets type "unknown". The name
            // comes from the item itself, not from the resolved remote item.
            val entry = Builder()
                .setName(item.name ?: "")
                .setParentPath(parent ?: "/")
                .setId(resolved.id)
                .setParentId(resolved.parentReference?.id)
                .setDriveId(resolved.parentReference?.driveId)
                .setType(if (resolved.folder != null) "folder" else if (resolved.file != null) "file" else "unknown")
                .setRemote(item.remoteItem != null)
                .setSize(resolved.size ?: -1)
                .setLastModified(resolved.lastModified?.time ?: 0)
                .setClientModified(resolved.fileSystemInfo?.lastModifiedDateTime?.time ?: 0)
                .setETag(if (quickXor) fileQuickXor else fileSha1)
                .setHash(hash)
                .build()
            // This is set after build() because Builder cannot carry it; the companion can use the
            // private setter.
            entry.downloadUrl = resolved.downloadUrl
            return entry
        }

        fun fromRootItem(site: OneDriveEntry, rootItem: Item, quickXor: Boolean): OneDriveEntry {
            // The root item is placed under the site's full path, for example "/Sites/Team".
            // A root item may lack a parentReference, so driveId is copied from the site here.
            // The companion object may use the private setter.
            return fromItem(site.getPath3(), rootItem, quickXor).apply { driveId = site.driveId }
        }

        /**
         * Only the drive, name, type and parent "/" are set. There is no id, size and times are 0,
         * and getClientModifiedTime() returns 0.
         */
        fun createFolder(driveId: String?, name: String?): OneDriveEntry {
            return Builder()
                .setDriveId(driveId)
                .setParentPath("/")
                .setName(name ?: "")
                .setType("folder")
                .build()
        }
    }
}
