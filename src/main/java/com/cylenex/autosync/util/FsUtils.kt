/*
 * Locates the removable SD card root and tests folders for writability by creating and deleting a
 * probe file. findSdCardPath caches the root in object state and drops the cache once that folder
 * disappears. Detection tries the second external media directory first, then /storage entries for
 * which SyncSettings holds an SD card URI. isFolderUnwritable builds on isPathOnSdCard and returns
 * false for any path not judged to be on the card.
 */
package com.cylenex.autosync.util

import com.cylenex.autosync.sync.SyncSettings
import com.cylenex.logging.L
import java.io.File
import java.io.IOException
import java.util.Locale

object FsUtils {
    private var cachedSdCardPath: String? = null

    private fun isCandidateStorageDir(file: File): Boolean =
        file.isDirectory && file.name != "emulated" && file.name != "self" && file.name != "sdcard0" && file.name != "remote"

    /**
     * @return null if SD card not found
     */
    private fun getExternalSdCardPath(): String? {
        var path: String? = null
        val mediaDirs = AppContext.context.externalMediaDirs
        L.debug("mediaDirs.length: {}", mediaDirs.size)
        for (i in mediaDirs.indices) {
            val mediaDir = mediaDirs[i]
            L.debug("mediaDir[{}]: '{}'", i, mediaDir?.path ?: "null")
        }

        // The second media dir, cut before "/Android", is taken as the SD card root
        if (mediaDirs.size >= 2 && mediaDirs[1] != null) {
            val rawPath = mediaDirs[1]!!.absolutePath
            val pos = rawPath.indexOf("/Android")
            if (pos >= 0) {
                // For example, /storage/1234-5678/Android/media/pkg becomes /storage/1234-5678; a
                // path without /Android leaves the result null.
                path = rawPath.substring(0, pos)
            }
        }
        return path
    }

    fun createTestFileThenDelete(testFile: DocFile): Boolean {
        val start = System.currentTimeMillis()
        try {
            // If the file already exists, its deletion decides the result; otherwise its creation
            // does. Afterwards the finally block deletes any file still present.
            return if (testFile.exists()) {
                testFile.delete()
            } else {
                testFile.createNewFile()
            }
        } finally {
            if (testFile.exists()) {
                val deleted: Boolean = testFile.delete()
                L.debug("FsUtils.createTestFileThenDelete cleanup {} deleted => {}", testFile.getAbsolutePath2(), deleted)
            }
            val duration: Long = System.currentTimeMillis() - start
            L.debug("FsUtils.createTestFileThenDelete {} took {} ms", testFile.getAbsolutePath2(), duration)
        }
    }

    fun getStorageRoots(): List<String> {
        val path: String? = getExternalSdCardPath()
        // When the media-dir heuristic finds a card, that path is the only root returned.
        // Otherwise every remaining directory under /storage is listed, or an empty list results
        // if /storage can't be read.
        if (path != null) {
            return listOf(path)
        }
        val list: MutableList<String> = ArrayList()
        val dirs: Array<File>? = File("/storage").listFiles { pathname -> isCandidateStorageDir(pathname) }
        if (dirs != null) {
            for (dir: File in dirs) {
                list.add(dir.path)
            }
        }
        return list
    }

    fun findSdCardPath(): String? {
        // The cached root is reused only while its folder still exists.
        if (cachedSdCardPath != null) {
            if (File(cachedSdCardPath!!).exists()) {
                return cachedSdCardPath
            }
            L.debug("Old SD card folder {} not found. User ejected, replaced or reformatted the card", cachedSdCardPath)
            cachedSdCardPath = null
        }
        val sdcardPath: String? = getExternalSdCardPath()
        if (sdcardPath != null) {
            cachedSdCardPath = sdcardPath
            return cachedSdCardPath
        }

        // Try to identify SD card in /storage directory
        val settings = SyncSettings.getInstance()
        // getStorageRoots repeats the media-dir check that just failed, so this walks the /storage
        // directories.
        val rootPaths: List<String> = getStorageRoots()
        for (path: String in rootPaths) {
            if (settings.getSdCardUri(path) != null) {
                cachedSdCardPath = path
                return cachedSdCardPath
            }
        }

        // Failed to detect SD card path
        return null
    }

    fun isPathOnSdCard(path: String): Boolean {
        val pathLc: String = path.lowercase(Locale.getDefault())

        val settings = SyncSettings.getInstance()
        // Matching is a case-insensitive substring test, first against each folder key with
        // recorded SD card access, then against the detected card root.
        for (key: String in settings.getSdCardAccess().keys) {
            if (pathLc.contains(key.lowercase(Locale.getDefault()))) return true
        }

        val sdcard: String? = findSdCardPath()
        return sdcard != null && pathLc.contains(sdcard.lowercase(Locale.getDefault()))
    }

    fun canWriteTestFile(folder: String?): Boolean {
        // The millisecond suffix ranges from 0 to 99999.
        val random = System.currentTimeMillis() % 100000L
        val testFile: File = File(folder, ".#ttxwrite.tst$random")
        return createTestFileThenDelete(DocFile(testFile))
    }

    fun isFolderUnwritable(folderPath: String): Boolean {
        if (!isPathOnSdCard(folderPath)) {
            return false
        }

        // The folder counts as unwritable when a test file can't be created or deleted
        val file: File = File(folderPath, ".#ttxwrite.tst")
        try {
            // The folder counts as unwritable if an existing probe can't be deleted, a new one
            // can't be created, or an IOException occurs.
            return !if (file.exists()) file.delete() else file.createNewFile()
        } catch (e: IOException) {
            return true
        } finally {
            if (file.exists()) {
                file.delete()
            }
        }
    }
}
