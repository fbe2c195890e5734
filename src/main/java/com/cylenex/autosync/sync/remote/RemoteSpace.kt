/*
 * Models the remote "spaces" a path can belong to, each marked by a "<key>:" prefix with or
 * without a leading slash. The companion builds one instance per space lazily, in @Synchronized
 * getters that read labels from AppContext.context, so the app context must be set before the
 * first path check. Each isXxxPath test calls its getter, so checking a path can create the space
 * objects. getSpaceForPath, stripSpacePrefix and normalizeSpacePath use these tests to classify a
 * path or remove its prefix. Any path without a known prefix belongs to My Files.
 */
package com.cylenex.autosync.sync.remote

import com.cylenex.autosync.R
import com.cylenex.autosync.sync.FolderPair
import com.cylenex.autosync.util.AppContext

/**
 * The constructor is private, so instances come only from the companion getters, one cached object
 * per space; key forms the path prefix and toString gives label.
 */
class RemoteSpace private constructor(val key: String,
    val name: String, val label: String, val iconRes: Int,
) {
    override fun toString(): String {
        return this.label
    }

    companion object {
        /**
         * Each cache is null until its getter first runs.
         */
        private var myFilesSpace: RemoteSpace? = null
        private var starredSpace: RemoteSpace? = null
        private var teamDriveSpace: RemoteSpace? = null
        private var sharedSpace: RemoteSpace? = null
        private var driveSpace: RemoteSpace? = null
        private var siteSpace: RemoteSpace? = null

        /**
         * Drops everything up to the first colon, including any leading slash: "/drive:a/b" gives
         * "a/b". Paths without a known prefix are returned as they are.
         */
        fun stripSpacePrefix(path: String): String {
            val p = when {
                isSharedPath(path) || isStarredPath(path) || isSitePath(path) || isDrivePath(path) || isTeamDrivePath(
                    path
                ) -> {
                    val i = path.indexOf(":")
                    // A matched prefix always contains a colon; the negative-index branch only
                    // guards the substring call.
                    if (i < 0) path else path.substring(i + 1)
                }

                else -> path
            }
            return p
        }

        /**
         * Like stripSpacePrefix, but it keeps the leading-slash form of the input: "/drive:a/b"
         * gives "/a/b" and "drive:a/b" gives "a/b".
         */
        fun normalizeSpacePath(path: String): String {
            val p = when {
                isSharedPath(path) || isStarredPath(path) || isSitePath(path) || isDrivePath(path) || isTeamDrivePath(
                    path
                ) -> {
                    val i = path.indexOf(":")
                    if (i < 0) path else (if (path.startsWith("/")) "/" else "") + path.substring(i + 1)
                }

                else -> path
            }
            return p
        }

        @Synchronized
        fun getTeamDriveSpace(): RemoteSpace {
            if (teamDriveSpace == null) {
                val name = AppContext.context.getString(R.string.space_team_drive_name)
                val label = AppContext.context.getString(R.string.space_team_drive_label)
                // The key is "dbteam", so team drive paths start with "dbteam:" or "/dbteam:".
                teamDriveSpace = RemoteSpace("dbteam", name, label, R.drawable.ic_space_team_drive)
            }
            return teamDriveSpace!!
        }

        /**
         * Rewrites "/teamdrive:x" to "/drive:x" on the folder pair in place; 11 is the length of
         * "/teamdrive:". Only the slash form is matched, and "/teamdrive:" is not the current team
         * drive prefix.
         */
        fun migrateTeamDrivePath(folderPair: FolderPair) {
            val remoteFolder = folderPair.remoteFolder
            if (remoteFolder.startsWith("/teamdrive:")) {
                val path = remoteFolder.substring(11)
                val newPath = "/drive:$path"
                folderPair.remoteFolder = newPath
            }
        }

        /**
         * The first matching test wins, in the order site, shared, starred, drive, team drive;
         * anything else, including a plain "/a/b", maps to My Files.
         */
        fun getSpaceForPath(path: String): RemoteSpace {
            return when {
                isSitePath(path) -> getSiteSpace()
                isSharedPath(path) -> getSharedSpace()
                isStarredPath(path) -> getStarredSpace()
                isDrivePath(path) -> getDriveSpace()
                isTeamDrivePath(path) -> getTeamDriveSpace()
                else -> getMyFilesSpace()
            }
        }

        /**
         * Accepts both "/dbteam:..." and "dbteam:..."; the other isXxxPath tests follow the same
         * pattern with their own keys.
         */
        fun isTeamDrivePath(path: String): Boolean {
            return path.startsWith("/" + getTeamDriveSpace().key + ":") || path.startsWith(getTeamDriveSpace().key + ":")
        }

        fun isSitePath(path: String): Boolean {
            return path.startsWith("/" + getSiteSpace().key + ":") || path.startsWith(getSiteSpace().key + ":")
        }

        fun isSharedPath(path: String): Boolean {
            return path.startsWith("/" + getSharedSpace().key + ":") || path.startsWith(getSharedSpace().key + ":")
        }

        fun isDrivePath(path: String): Boolean {
            return path.startsWith("/" + getDriveSpace().key + ":") || path.startsWith(getDriveSpace().key + ":")
        }

        fun isStarredPath(path: String): Boolean {
            return path.startsWith("/" + getStarredSpace().key + ":") || path.startsWith(getStarredSpace().key + ":")
        }

        @Synchronized
        fun getMyFilesSpace(): RemoteSpace {
            if (myFilesSpace == null) {
                val label = AppContext.context.getString(R.string.space_my_files)
                // The key "myfiles" is tested by no prefix check, so this space is reached only as
                // the fallback, and its name is empty.
                myFilesSpace = RemoteSpace("myfiles", "", label, R.drawable.ic_space_my_files)
            }
            return myFilesSpace!!
        }

        @Synchronized
        fun getSiteSpace(): RemoteSpace {
            if (siteSpace == null) {
                val label = AppContext.context.getString(R.string.space_site_name)
                val description = AppContext.context.getString(R.string.space_site_label)
                siteSpace = RemoteSpace(
                    "site",
                    label,
                    description,
                    R.drawable.ic_space_site
                )
            }
            return siteSpace!!
        }

        @Synchronized
        fun getDriveSpace(): RemoteSpace {
            if (driveSpace == null) {
                val label = AppContext.context.getString(R.string.space_drive_name)
                val description = AppContext.context.getString(R.string.space_drive_label)
                driveSpace = RemoteSpace("drive", label, description, R.drawable.ic_space_drive)
            }
            return driveSpace!!
        }

        @Synchronized
        fun getSharedSpace(): RemoteSpace {
            if (sharedSpace == null) {
                val name = AppContext.context.getString(R.string.space_shared_name)
                val label = AppContext.context.getString(R.string.space_shared_label)
                sharedSpace = RemoteSpace("shared", name, label, R.drawable.ic_space_shared)
            }
            return sharedSpace!!
        }

        @Synchronized
        fun getStarredSpace(): RemoteSpace {
            if (starredSpace == null) {
                val label = AppContext.context.getString(R.string.space_starred_label)
                // The starred space is the only one whose name is a fixed literal, "*", instead of
                // a string resource.
                starredSpace = RemoteSpace("starred", "*", label, R.drawable.ic_space_starred)
            }
            return starredSpace!!
        }
    }
}
