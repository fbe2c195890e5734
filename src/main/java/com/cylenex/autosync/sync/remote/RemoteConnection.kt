/*
 * Defines the contract each remote storage backend implements and the defaults it can inherit.
 * Subclasses must supply the account, readiness and connection state, disconnect, listing, entry
 * lookup, delete, upload and download. Inherited defaults report free space as -1, offer only the
 * My Files space, leave the prepareSync and finishSync hooks empty, and report remote changes as
 * true. Several open members only forward to an abstract one, so overriding the target changes
 * both. getDisplayPath uses RemoteSpace to turn a space-prefixed path into a bracketed label for
 * display.
 */
package com.cylenex.autosync.sync.remote

import android.text.TextUtils
import com.cylenex.autosync.R
import com.cylenex.autosync.sync.SyncMode
import com.cylenex.autosync.sync.TransferListener
import com.cylenex.autosync.util.AppContext
import com.cylenex.autosync.util.DocFile
import java.io.File

abstract class RemoteConnection {
    abstract val account: RemoteAccount?

    abstract val isReady: Boolean

    /**
     * Returns -1 unless a subclass overrides it, and may throw RemoteException when it is
     * overridden.
     */
    @get:Throws(RemoteException::class)
    open val freeSpace: Long
        get() = -1L

    /**
     * The default ignores remotePath and returns freeSpace, so a backend without per-folder quotas
     * needs to override only freeSpace.
     */
    @Throws(RemoteException::class)
    open fun getFreeSpaceAt(remotePath: String?): Long {
        return this.freeSpace
    }

    abstract val isConnected: Boolean

    abstract fun disconnect()

    /**
     * By default the list holds only the My Files space, so no prefixed space is offered.
     */
    open val spaces: List<RemoteSpace>
        get() = listOf(RemoteSpace.getMyFilesSpace())

    open val isTeamDriveRoot: Boolean
        get() = false

    /**
     * Both hooks are empty by default; only prepareSync declares RemoteException, so a failure
     * while preparing can abort.
     */
    @Throws(RemoteException::class)
    open fun prepareSync(mode: SyncMode) {
    }

    open fun finishSync(mode: SyncMode) {
    }

    /** Whether the remote side changed since the last sync; a connection that can't tell says true. */
    open fun hasRemoteChanges(): Boolean = true

    @Throws(RemoteException::class)
    abstract fun listFiles(remoteFolder: String?, recursive: Boolean): List<RemoteEntry>

    /**
     * Unlike findEntry, this never returns null and signals absence or failure with
     * NonFatalRemoteException.
     */
    @Throws(NonFatalRemoteException::class)
    abstract fun getEntry(remotePath: String?): RemoteEntry

    @Throws(RemoteException::class)
    abstract fun findEntry(remotePath: String?): RemoteEntry?

    @Throws(RemoteException::class)
    abstract fun delete(remotePath: String?)

    /**
     * Takes a non-null path and forwards it to delete.
     */
    @Throws(RemoteException::class)
    open fun deleteRemote(remotePath: String) {
        delete(remotePath)
    }

    abstract fun upload(
        parentEntry: RemoteEntry?,
        localFile: DocFile,
        existingEntry: RemoteEntry?,
        byteCountReporter: TransferListener?,
    ): RemoteEntry?

    abstract fun download(
        entry: RemoteEntry?,
        targetFile: File,
        byteCountReporter: TransferListener?,
    ): File?

    open fun getRemotePathFor(localFile: DocFile): String? {
        return null
    }

    /**
     * If normalizing leaves the path unchanged it has no space prefix, and "/" is shown as a
     * bracketed root name. Otherwise the space label is bracketed and the stripped path follows.
     * For example, "/shared:docs" normalizes to "/docs" and is shown as "[<shared label>]/docs",
     * while "/shared:" is shown as "[<shared label>]" alone.
     */
    fun getDisplayPath(remotePath: String): String {
        val space = RemoteSpace.getSpaceForPath(remotePath)
        val path = RemoteSpace.normalizeSpacePath(remotePath)
        return if (TextUtils.equals(remotePath, path)) {
            // At the root, a team-drive root connection shows the My Files name and other
            // connections show the root folder name.
            if ("/" == path) "[" + AppContext.context.getString(if (this.isTeamDriveRoot) R.string.space_my_files else R.string.root_folder) + "]" else path
        } else {
            val spaceName = space.label
            "[" + spaceName + "]" + (if ("/" == path) "" else path)
        }
    }

    /**
     * Forwards to getEntry, so it throws the same NonFatalRemoteException.
     */
    @Throws(NonFatalRemoteException::class)
    open fun getRemoteEntry(remotePath: String): RemoteEntry {
        return this.getEntry(remotePath)
    }
}
