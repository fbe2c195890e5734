package app.auth.ui

import com.cylenex.autosync.sync.remote.RemoteSpace

/**
 * The roots a multi-root connection lists at "" (RemoteDirChooser), over the app's RemoteSpace:
 * a root path is "/key:" or "key:". OneDrive spaces have no album or device roots.
 */
object RemoteRoot {
    val sharedFoldersRoot: RemoteSpace
        get() = RemoteSpace.getSharedSpace()

    /** The "key:" part of a root path, "" when the path names no space. */
    fun rootPrefix(path: String): String =
        path.substring(0, path.length - RemoteSpace.stripSpacePrefix(path).length).removePrefix("/")

    fun isHomeRootPath(path: String): Boolean = RemoteSpace.isDrivePath(path)

    fun isTeamRootPath(path: String): Boolean = RemoteSpace.isTeamDrivePath(path)

    fun isSharedFoldersPath(path: String): Boolean = RemoteSpace.isSharedPath(path)

    fun isAlbumRootPath(path: String): Boolean = false

    fun isDeviceRootPath(path: String): Boolean = false
}
