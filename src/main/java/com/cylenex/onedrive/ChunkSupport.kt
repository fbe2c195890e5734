/*
 * Keeps resumable transfer state on disk and joins downloaded chunks by appending. Upload and
 * download state are Properties files under a resumestates folder in the app data directory,
 * mirroring each file's parent path. The load methods return empty Properties when no usable state
 * exists, and delete a state file that no longer matches the local file or revision. The save
 * methods overwrite the state file.
 */
package com.cylenex.onedrive

import com.cylenex.autosync.util.DocFile
import com.cylenex.autosync.util.Utils
import com.cylenex.logging.L

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.Properties

import kotlin.math.abs

class ChunkSupport {
    // Returns: bytes appended
    @Throws(IOException::class)
    fun appendChunk(dest: File, chunk: File): Long {
        // dest is opened in append mode, so the chunk's bytes go after its existing content; use
        // closes both streams.
        return FileInputStream(chunk).use { fis ->
            FileOutputStream(dest, true).use { fos -> Utils.copyStream(fis, fos) }
        }
    }

    private fun resumeStateDir(): File {
        return File("${Utils.dataDir()}/resumestates")
    }

    private fun uploadStateFile(file: DocFile): File {
        // The parent path is appended directly to the state folder, and mkdirs runs on every call.
        val dir = File("${resumeStateDir().path}${file.getParent2()}")
        dir.mkdirs()
        return File(dir, file.getName3() + ".upst")
    }

    fun loadUploadState(file: DocFile): Properties {
        val props = Properties()
        val f = uploadStateFile(file)
        // With no state file the result is empty Properties, which means starting from scratch.
        if (!f.exists()) return props

        var fis: FileInputStream? = null
        try {
            fis = FileInputStream(f)
            props.load(fis)
        } catch (e: IOException) {
            L.error("Failed to load upload status file for {}", file.getPath2(), e)
            // A read failure is handled like missing state.
            props.clear()
        } finally {
            Utils.closeQuietly(fis)
        }

        // validate file
        if (file.getLength().toString() != props.getProperty("file_size")) {
            // file size wrong, discard state
            props.clear()
            // A size mismatch, including a missing stored size, drops both the loaded values and
            // the state file.
            f.delete()
        }
        try {
            val flm = props.getProperty("file_lastmod")?.toLong() ?: -1L
            // The stored and current modification times may differ by a whole number of 15-minute
            // steps within 2 s. A gap of 900500 ms leaves 500 and is kept; a gap of 10000 ms is
            // discarded.
            val diff = abs(file.getLastModified() - flm) % (15 * 60_000) // delta mod 15 mins
            if (diff >= 2 * 1000 && diff <= 15 * 60_000 - 2 * 1000) {
                props.clear()
                f.delete()
            }
        } catch (e: NumberFormatException) {
            // An unparsable stored timestamp discards the state as well.
            props.clear()
            f.delete()
        }
        return props
    }

    @Throws(FileNotFoundException::class)
    fun saveUploadState(file: DocFile, uploadUrl: String?, remotePath: String) {
        val f = uploadStateFile(file)
        // A null upload URL removes any saved state instead of writing new state.
        if (uploadUrl == null) {
            if (f.exists()) f.delete()
            return
        }

        val props = Properties()
        props["uploadUrl"] = uploadUrl
        props["remotePath"] = remotePath
        // The modification time and size stored here are what loadUploadState checks against
        // before reusing the state.
        props["file_lastmod"] = file.getLastModified().toString()
        props["file_size"] = file.getLength().toString()
        FileOutputStream(f).use { fos -> props.store(fos, "SyncEngine upload state of ${file.getAbsolutePath2()}") }
    }

    fun downloadStateFile(file: File): File {
        // For /sdcard/a/b.txt this gives <dataDir>/resumestates/sdcard/a/b.txt.dnst.
        val dir = File("${resumeStateDir().path}${file.parent}")
        dir.mkdirs()
        return File(dir, file.name + ".dnst")
    }

    fun loadDownloadState(file: File, rev: String?): Properties {
        val props = Properties()
        val f = downloadStateFile(file)
        if (!f.exists()) return props

        var fis: FileInputStream? = null
        try {
            fis = FileInputStream(f)
            props.load(fis)
        } catch (e: IOException) {
            L.error("Failed to load download status file for {}", file.absolutePath, e)
            props.clear()
        } finally {
            Utils.closeQuietly(fis)
        }

        // validate file
        val size = if (file.exists()) file.length() else -1L
        val rightSize = size.toString() == props.getProperty("downloaded_bytes")
        val hasRev = rev != null
        val rightEtag = rev == props.getProperty("rev")
        // Traced case by case, the state is kept exactly when the stored rev equals rev, with two
        // nulls counting as equal.
        if (((!rightSize || !hasRev) && props.getProperty("rev") != null || hasRev) && !rightEtag) {
            // rev does not match, discard state
            props.clear()
            f.delete()
        }
        return props
    }

    @Throws(IOException::class)
    fun saveDownloadState(file: File, rev: String?, totalSize: Long) {
        val f = downloadStateFile(file)
        L.debug("Saving download state {}, rev={}, totalSize={}", f.path, rev, totalSize)
        val props = Properties()
        // A null rev leaves the key absent, and it later reads back as null.
        if (rev != null) props["rev"] = rev
        props["total_size"] = totalSize.toString()
        props["downloaded_bytes"] = file.length().toString()
        props["lastMod"] = file.lastModified().toString()
        FileOutputStream(f).use { props.store(it, "SyncEngine download state of ${file.path}") }
    }
}
