/*
 * Holds the local and remote state of one synced file as last recorded, and compares it with the
 * current file or remote entry. setFromLocalFile and setFromRemoteEntry copy the current
 * attributes in. hasLocalChanged and hasRemoteChanged then report a change when the recorded state
 * no longer matches, and log both sides when it does. Directories are stored with localSize -1.
 * remoteHash and remoteRevision hold the entry's link and downloadLink, the same fields that
 * hasRemoteChanged later compares.
 */
package com.cylenex.autosync.sync

import com.cylenex.autosync.sync.remote.RemoteEntry
import com.cylenex.autosync.util.DocFile
import com.cylenex.logging.L
import java.io.File
import java.util.Date
import kotlin.math.abs

class SyncItem {
    var syncStatus: Int = 0
        set(syncStatus) {
            field = syncStatus
        }

    var localParent: String? = null
        set(localParent) {
            field = localParent
        }

    var localName: String? = null

    var localIsDirectory: Boolean = false

    var localModified: Long = 0

    var localSize: Long = 0
        set(localSize) {
            field = localSize
        }
        get() = field

    var remoteParent: String? = null
        set(remoteParent) {
            field = remoteParent
        }

    var remoteName: String? = null

    var remoteIsDirectory = false

    var remoteModified: Long = 0
        set(remoteModified) {
            field = remoteModified
        }

    var remoteSize: Long = 0
        set(remoteSize) {
            field = remoteSize
        }

    var remoteRevision: String? = null
        set(remoteRevision) {
            field = remoteRevision
        }

    var remoteHash: String? = null
        set(remoteHash) {
            field = remoteHash
        }

    var syncedAt: Long = 0
        set(syncedAt) {
            field = syncedAt
        }

    fun setFromRemoteEntry(re: RemoteEntry) {
        // A null media path is treated as the root. File("/") has no parent, so remoteParent
        // becomes "/" and remoteName is empty.
        val file = File(re.getMediaPath() ?: "/")
        val parent = file.parent
        remoteParent = if (parent == null || parent.isEmpty()) "/" else parent
        remoteName = file.name
        remoteModified = re.getModifiedTime()
        remoteSize = re.getSize()
        remoteIsDirectory = re.isFolder()
        remoteHash = re.link
        remoteRevision = re.downloadLink
    }

    fun setFromLocalFile(file: DocFile) {
        val parent = file.getParent2()
        // A null or empty parent is stored as "/".
        localParent = if (parent == null || parent.isEmpty()) "/" else parent
        localName = file.getName3()
        localIsDirectory = file.isDirectory()
        // -1 marks a directory, and hasLocalChanged computes the same marker before comparing.
        localSize = if (localIsDirectory) -1L else file.getLength()
        val t1 = file.getLastModified()
        // The timestamp is read again from a new DocFile on the same path, and this second value
        // is the one stored. A mismatch with the first value is only logged.
        val t2 = DocFile(file.getPath2()).getLastModified()
        if (t1 != t2) {
            L.warn("Local file timestamp is strange {} {} versus {} {}", t1, Date(t1), t2,
                    Date(t2))
        }
        localModified = t2
    }

    fun hasLocalChanged(file: DocFile): Boolean {
        // timestamps that differ by whole 15-minute steps, within 2 seconds, count as unchanged
        var diffMillis = abs(file.getLastModified() - localModified)
        // For example, a difference of 3600500 ms leaves 500 after the modulo, under 2000, so it
        // counts as unchanged. 1799000 leaves 899000, above 898000, which is also unchanged, while
        // 5000 counts as changed.
        diffMillis %= 900000

        var result = false
        val isSizeChange = if (file.isDirectory()) -1L else file.getLength()
        // A file that no longer exists, or whose type or size differs, is reported as changed
        // whatever its time.
        if (file.exists() && ((diffMillis < 2000 || diffMillis > 898000) //
                        && file.isDirectory() == localIsDirectory && isSizeChange == localSize)) {
            // not changed
        } else {
            result = true
            L.debug("local file changed: {}", file.getAbsolutePath2())
            L.debug("   local:\t{}\t{}\t{}\t{}", file.getLength(), file.isDirectory(),
                    file.getLastModified(), Date(file.getLastModified()))
            L.debug("      db:\t{}\t{}\t{}\t{}", localSize, localIsDirectory, localModified,
                    Date(localModified))
        }
        return result
    }

    fun hasRemoteChanged(entry: RemoteEntry): Boolean {
        val hash1 = remoteHash
        val hash2 = entry.link
        val rev1 = remoteRevision
        val rev2 = entry.downloadLink
        var result = false
        // Uses the first basis that is present and nonempty on both sides: link, then
        // downloadLink, then time, size and type. Differing links therefore mean a change even if
        // the sizes match.
        if (hash1 != null && !hash1.isEmpty() && hash2 != null && !hash2.isEmpty()) {
            // compare by hash
            if (hash1 != hash2) {
                // changed
                result = true
            }
        } else if (rev1 != null && !rev1.isEmpty() && rev2 != null && !rev2.isEmpty()) {
            // compare by revision
            if (rev1 != rev2) {
                // changed
                result = true
            }
        } else { // compare modification time, size and type
            // Times up to 10000 ms apart count as equal, provided size and folder flag match. For
            // example, 10000 ms apart is unchanged and 10001 ms is changed.
            if (abs(entry.getModifiedTime() - remoteModified) <= 10000//
                    && remoteSize == entry.getSize()//
                    && remoteIsDirectory == entry.isFolder()) {
                // assumes not changed. ignore very slight modification time change
            } else {
                result = true
            }
        }
        if (result) {
            L.debug("remote file changed: {}", entry.getMediaPath())
            L.debug("  remote:\tsize: {}\thash: {}, rev: {}, lastMod: {}", entry.getSize(), entry.link,
                    entry.downloadLink, Date(entry.getModifiedTime()))
            L.debug("      db:\tsize: {}\thash: {}, rev: {}, lastMod: {}", remoteSize, remoteHash,
                    remoteRevision, Date(remoteModified))
        }
        return result
    }
}
