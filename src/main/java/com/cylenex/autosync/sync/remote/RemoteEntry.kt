/*
 * Describes one remote file or folder: subclasses give its id, path, name, size, time and folder
 * flag, while the file size, links and visibility have defaults.
 */
package com.cylenex.autosync.sync.remote

abstract class RemoteEntry {
    abstract fun getId(): String?

    abstract fun getMediaPath(): String?

    abstract fun getName(): String?

    abstract fun getSize(): Long

    open fun getFileSize(): Long {
        return this.getSize()
    }

    abstract fun getModifiedTime(): Long

    abstract fun isFolder(): Boolean

    open val link: String?
        get() = null

    open val downloadLink: String?
        get() = this.link

    open val isVisible: Boolean
        get() = true
}
