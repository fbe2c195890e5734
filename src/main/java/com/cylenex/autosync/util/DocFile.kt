/*
 * Gives one path a single set of read, write, list, create, rename and delete operations, backed
 * either by java.io or by the Storage Access Framework. A path counts as SAF-managed if it is
 * under a folder in the SyncSettings SD-card access map, or under Android/data or Android/obb on
 * API above 29. For such paths the constructor keeps either a case-corrected java.io File or, when
 * the folder is unreadable, no File at all. DocumentFile objects are found lazily by walking down
 * from the folder's tree URI. They are kept per instance and in a shared path-keyed cache that
 * clearCache empties. validateSdCardMappings drops mappings for folders that java.io can write.
 */
package com.cylenex.autosync.util

import android.os.Build
import android.os.Environment
import android.text.TextUtils
import androidx.documentfile.provider.DocumentFile
import com.cylenex.autosync.sync.SyncSettings
import com.cylenex.autosync.sync.remote.NonFatalRemoteException
import com.cylenex.logging.L
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class DocFile {
    private val path: String
    /**
     * Null only for SAF-only paths. exists, length, timestamps, listing and reads check it before
     * the DocumentFile. delete and renameTo prefer a resolved DocumentFile, and mkdirs and writes
     * use SAF whenever checkNeedsSaf holds.
     */
    private val file: File?
    private var documentFile: DocumentFile? = null
    private var safLookupFailed: Boolean = false  // true once the SAF lookup returned null for this instance
    /**
     * These two memos are set on the first isFile or isDirectory call and never reset, so they
     * stay fixed for this instance even if the entry is later created, deleted or replaced.
     */
    private var cachedFile: Boolean? = null
    private var cachedDirectory: Boolean? = null

    constructor(path: String) : this(File(path))

    /**
     * There are three outcomes. A non-SAF path keeps the File as given. A SAF path whose mapped
     * folder java.io can still read has its components matched case-insensitively to what exists,
     * and path becomes that spelling, e.g. /storage/ABCD/Music/a.mp3 becomes
     * /storage/abcd/music/a.mp3 when /storage/abcd/music exists. An unreadable SAF path keeps its
     * text with file null.
     */
    constructor(file: File) {
        if (checkNeedsSaf(file.path)) {
            if (checkInaccessible(file.path)) {
                this.path = file.path
                this.file = null
            } else {
                this.file = resolveRealFile(file)
                this.path = this.file!!.path
            }
        } else {
            this.path = file.path
            this.file = file
        }
    }

    /**
     * Used for children and parents that are already real java.io Files, so it skips the SAF
     * checks and case matching.
     */
    private constructor(path: String, file: File?) {
        this.path = path
        this.file = file
    }

    /**
     * Used for entries obtained from a DocumentFile listing or parent. It seeds the shared cache
     * so later lookups of this path skip the tree walk, and it still keeps a java.io File when the
     * path is readable.
     */
    private constructor(path: String, documentFile: DocumentFile?) {
        this.path = path
        this.documentFile = documentFile
        if (documentFile != null) {
            DocFile.Companion.putCache(path, documentFile)
        }
        this.file = if (checkInaccessible(path)) null else File(path)
    }

    fun getPath2(): String {
        return path
    }

    /**
     * Taken from the path text, never from the DocumentFile.
     */
    fun getName3(): String {
        return File(path).getName()
    }

    /**
     * The !! throws NullPointerException for a path with no parent, such as the root.
     */
    fun getParent2(): String {
        return if (file != null) {
            file.getParent()!!
        } else {
            File(path).getParent()!!
        }
    }

    /**
     * Reads the documentFile field directly rather than calling getDocumentFile, so no lookup is
     * triggered. Without a File or a resolved document, the public constructor reruns the SAF
     * checks on the parent path.
     */
    fun getParentFile2(): DocFile {
        return if (file != null) {
            val parentFile = file.getParentFile()!!
            DocFile(parentFile.getPath(), parentFile)
        } else if (documentFile != null) {
            val parentDocument = documentFile!!.getParentFile()!!
            DocFile(File(path).getParent()!!, parentDocument)
        } else {
            DocFile(File(path).getParent()!!)
        }
    }

    /**
     * Returns the stored path exactly as getPath2 does; it is not made absolute here.
     */
    fun getAbsolutePath2(): String {
        return path
    }

    fun getLastModified(): Long {
        if (file != null) {
            return file.lastModified()
        } else if (getDocumentFile() != null) {
            return getDocumentFile()!!.lastModified()
        }

        // 0 when neither backend is available.
        return 0
    }

    fun getLength(): Long {
        if (file != null) {
            return file.length()
        } else if (getDocumentFile() != null) {
            return getDocumentFile()!!.length()
        }

        // -1 marks "no backend", which keeps it distinct from the 0 of an empty file.
        return -1
    }

    fun setLastModified(time: Long): Boolean {
        return if (file != null) {
            file.setLastModified(time)
        } else {
            // Only java.io can set timestamps, so SAF-only paths always get false.
            false
        }
    }

    fun canRead2(): Boolean {
        if (file != null) {
            return file.canRead()
        } else {
            // Throws NullPointerException when the SAF lookup fails.
            return getDocumentFile()!!.canRead()
        }
    }

    /**
     * Creates an empty file by opening and immediately closing a write stream, so creation follows
     * the same java.io or SAF route as openOutputStream2. Returns false if the entry already
     * existed or opening failed.
     */
    fun createNewFile(): Boolean {
        var result = false
        if (!exists()) {
            try {
                openOutputStream2().close()
                result = true
            } catch (ex: Exception) {
                L.error("Can't create new empty file {}", path, ex)
            }
        }

        return result
    }

    /**
     * A missing entry counts as deleted. SAF is used whenever a DocumentFile resolves, and a
     * non-empty SAF directory is refused instead of deleted. On the java.io route, File.delete
     * itself fails for non-empty directories.
     */
    fun delete(): Boolean {
        var result = false
        if (!exists()) {
            return true
        }

        val docFile: DocumentFile? = getDocumentFile()
        if (docFile != null) {
            try {
                if (docFile.isDirectory()) {
                    if (docFile.listFiles().size > 0) {
                        return false
                    }
                }

                result = docFile.delete()
            } catch (ex: Exception) {
                L.error("Can't delete file {}", path, ex)
            }
        } else if (file != null) {
            result = file.delete()
        }

        return result
    }

    fun exists(): Boolean {
        if (file != null) {
            return file.exists()
        } else if (getDocumentFile() != null) {
            return getDocumentFile()!!.exists()
        }

        // With no backend this answers false, and because safLookupFailed stops retries, later
        // calls on this instance also answer false.
        return false
    }

    fun isDirectory(): Boolean {
        if (cachedDirectory == null) {
            if (file != null) {
                cachedDirectory = file.isDirectory()
            } else if (getDocumentFile() != null) {
                cachedDirectory = getDocumentFile()!!.isDirectory()
            } else {
                // No backend: treated as neither directory nor file.
                cachedDirectory = false
            }
        }

        return cachedDirectory!!
    }

    fun isFile(): Boolean {
        if (cachedFile == null) {
            if (file != null) {
                cachedFile = file.isFile()
            } else if (getDocumentFile() != null) {
                cachedFile = getDocumentFile()!!.isFile()
            } else {
                cachedFile = false
            }
        }

        return cachedFile!!
    }

    fun isHidden(): Boolean {
        // Uses only the leading-dot naming convention.
        return getName3().startsWith(".")
    }

    /**
     * Returns null, not an empty array, when this is not a directory or listing fails. Each
     * child's path is this path plus "/" plus its name, so children inherit this instance's
     * spelling. The filter sees every child before it is added.
     */
    fun listFiles2(filter: DocFileFilter? = null): Array<DocFile>? {
        if (!isDirectory()) {
            return null
        }

        if (file != null) {
            // File.listFiles yields null on an I/O or permission error.
            val files: Array<File?> = file.listFiles() ?: return null
            val result: MutableList<DocFile> = ArrayList<DocFile>()
            for (child in files) {
                child!!
                val childPath = path + "/" + child.getName()
                val docFile = DocFile(childPath, child)
                // Names that are not NFC-normalized are only logged; they are still returned
                // unchanged.
                if (!Normalizer.isNormalized(child.getName(), Normalizer.Form.NFC)) {
                    L.warn("Local filename is not NFC-normalized: {}", child.getPath())
                }
                if ((filter == null || filter.accept(docFile))) {
                    result.add(docFile)
                }
            }

            return result.toTypedArray<DocFile>()
        } else if (getDocumentFile() != null) {
            val files: Array<DocumentFile> = getDocumentFile()!!.listFiles()
            val result = ArrayList<DocFile>()
            for (child in files) {
                val childPath = path + "/" + child.getName()
                val docFile = DocFile(childPath, child)
                if ((filter == null || filter.accept(docFile))) {
                    result.add(docFile)
                }
            }

            return result.toTypedArray<DocFile>()
        }

        return null
    }

    /**
     * Succeeds at once if the path is already a directory and fails if it is a file. java.io is
     * used only when a File exists and the path is not SAF-managed. Otherwise missing parents are
     * created first through DocFile, recursing up to the first existing one, and then
     * createSafDirectory makes the last level.
     */
    fun mkdirs(): Boolean {
        var result = false
        if (exists()) {
            return isDirectory()
        }

        if (file != null && !Companion.checkNeedsSaf(path)) {
            result = file.mkdirs()
        } else {
            try {
                val javaFile = File(path)

                val parentFile: File? = javaFile.getParentFile()
                if (parentFile != null) {
                    val parentDoc = DocFile(parentFile)
                    if (parentDoc.exists()) {
                        if (!parentDoc.isDirectory()) {
                            return false
                        }
                    } else if (!parentDoc.mkdirs()) {
                        return false
                    }
                }

                result = createSafDirectory()
            } catch (ex: Exception) {
                L.error("Can't mkdirs {}", path, ex)
            }
        }

        return result
    }

    /**
     * With SAF only the last component of newPath is used, so this renames in place and cannot
     * move; java.io File.renameTo can move. After success this instance still holds its old path
     * and documentFile.
     */
    fun renameTo(newPath: String): Boolean {
        var result = false

        val docFile = getDocumentFile()
        if (docFile != null) {
            result = docFile.renameTo(File(newPath).getName())
            if (result) {
                cache.remove(path)
            }
        } else if (file != null) {
            result = file.renameTo(File(newPath))
        }

        return result
    }

    /**
     * Directories are refused first. A non-null File is always read through java.io, even on
     * SAF-managed paths. Otherwise the DocumentFile URI is opened through the ContentResolver, and
     * any failure, including a null stream, is rethrown as IOException with its cause.
     */
    @Throws(IOException::class)
    fun openInputStream(): InputStream {
        if (exists() && isDirectory()) {
            throw IOException("File exists and is a directory.")
        }

        if (file != null) {
            return FileInputStream(file)
        } else {
            if (!exists()) {
                throw IOException("DocumentFile for " + path + " does not exist")
            }

            try {
                val cr = AppContext.getContext().getContentResolver()
                val `in` = cr.openInputStream(getDocumentFile()!!.getUri())
                    ?: throw IOException("Can't open DocumentFile for read " + path)

                return `in`
            } catch (ex: Exception) {
                throw IOException("Can't open DocumentFile for read " + path, ex)
            }
        }
    }

    /**
     * java.io is used only for paths that are not SAF-managed. On the SAF route, a missing file is
     * first created under its parent's DocumentFile. The URI is then opened for writing and
     * wrapped in DocFileOutputStream.
     */
    @Throws(IOException::class)
    fun openOutputStream2(): OutputStream {
        if (exists() && isDirectory()) {
            throw IOException("File exists and is a directory.")
        }

        if (file != null && !Companion.checkNeedsSaf(path)) {
            return FileOutputStream(file)
        } else {
            try {
                val jioFile = File(path)
                val parentFile = jioFile.getParentFile()!!

                if (!exists()) {
                    val parentDoc: DocumentFile? = DocFile.Companion.findDocumentFile(parentFile.getPath())
                    if (parentDoc == null) {
                        // A missing parent whose name ends with a dot raises
                        // NonFatalRemoteException, matching createSafDirectory's refusal to create
                        // such folders.
                        if (parentFile.getName().endsWith(".")) {
                            throw NonFatalRemoteException("Can't create local folder " + parentFile.getPath())
                        }
                        throw IOException("Can't find DocumentFile for " + parentFile.getPath())
                    }

                    documentFile = HuaweiEmui10Bug.createDocumentFile(parentDoc, jioFile.getName())
                    if (documentFile == null) {
                        throw IOException("Can't create DocumentFile " + jioFile.getPath())
                    }

                    // The cache key is the absolute path, which differs from path when path is
                    // relative.
                    DocFile.Companion.putCache(jioFile.getAbsolutePath(), documentFile!!)
                    safLookupFailed = false
                }

                val docUri = getDocumentFile()!!.getUri()
                val cr = AppContext.getContext().getContentResolver()
                L.debug("Open for write: path={}, uri={}", path, docUri)
                val out = cr.openOutputStream(docUri)
                if (out == null) {
                    throw IOException("Can't open DocumentFile for write " + path)
                }
                return DocFileOutputStream(path, out)
            } catch (ex: Exception) {
                throw IOException("Can't open DocumentFile for write " + path, ex)
            }
        }
    }

    /**
     * Looks up at most once per instance. A null result sets safLookupFailed, so later calls
     * return null without walking the tree again. Non-SAF paths are never looked up.
     */
    private fun getDocumentFile(): DocumentFile? {
        if (documentFile == null && !safLookupFailed && checkNeedsSaf(path)) {
            documentFile = DocFile.Companion.findDocumentFile(path)
            safLookupFailed = (documentFile == null)
            if (documentFile != null) {
                DocFile.Companion.putCache(path, documentFile!!)
            }
        }

        return documentFile
    }

    /**
     * The parent DocumentFile must already resolve, which mkdirs ensures. Names ending with a dot
     * are refused. The created document is stored in the field so that the final exists and
     * isDirectory checks can use it.
     */
    private fun createSafDirectory(): Boolean {
        if (exists()) {
            return isDirectory()
        } else {
            val javaFile = File(path)
            val parentFile = javaFile.getParentFile() ?: return false

            val parentDocFile: DocumentFile = DocFile.Companion.findDocumentFile(parentFile.getPath()) ?: return false

            if (javaFile.getName().endsWith(".")) {
                L.error("Refused to create a folder with name ending with a dot {}", javaFile.getPath())
                return false
            }
            documentFile = parentDocFile.createDirectory(javaFile.getName())
            return exists() && isDirectory()
        }
    }

    // Matches path components case-insensitively against existing entries until one is missing
    private fun resolveRealFile(file: File): File {
        var currentFile = File("/")
        val absolutePath = file.absolutePath
        val subPath = absolutePath.substring(1)
        val parts: Array<String?> = subPath.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        var notFound = false
        // Among names that differ only in case, the first one that File.list returns is taken, and
        // that order is unspecified.
        for (part: String? in parts) {
            // After the first miss the remaining parts are appended as given, since nothing below
            // a missing directory can be listed.
            if (notFound) {
                currentFile = File(currentFile, part)
            } else {
                val matchingNames = currentFile.list(
                    { _: File?, filename: String? -> matchesName(part!!, null, filename!!) }
                )
                if (matchingNames != null && matchingNames.size > 0) {
                    currentFile = File(currentFile, matchingNames[0])
                } else {
                    notFound = true
                    currentFile = File(currentFile, part)
                }
            }
        }
        return currentFile
    }

    private fun matchesName(name: String, parentDir: File?, filename: String): Boolean {
        return filename.equals(name, ignoreCase = true)
    }

    companion object {
        /**
         * Shared by every instance and thread and keyed by the path string with its case kept.
         * Entries stay until clearCache runs or a successful renameTo removes that path.
         */
        private val cache = ConcurrentHashMap<String?, DocumentFile?>()

        private fun putCache(path: String, documentFile: DocumentFile) {
            cache.put(path, documentFile)
        }

        /**
         * Takes the first mapped folder that equals path, equals path plus "/", or is a
         * case-insensitive prefix of it. It then checks the cache and walks from the folder's tree
         * URI. For folder /storage/ABCD/ and path /storage/ABCD/Music/x, the third test gives
         * /storage/ABCD, subPath is Music/x, and findChild resolves Music and then x.
         */
        private fun findDocumentFile(path: String): DocumentFile? {
            val settings: SyncSettings = SyncSettings.getInstance()
            var matchingFolder: String? = null
            for (folder in settings.getSdCardAccess().keys) {
                if (TextUtils.equals(path, folder)) {
                    matchingFolder = folder
                    break
                } else if (TextUtils.equals(path + "/", folder)) {
                    matchingFolder = folder.substring(0, folder.length - 1)
                    break
                } else if (path.lowercase(Locale.getDefault()).startsWith(folder.lowercase(Locale.getDefault()))) {
                    matchingFolder = folder.substring(0, folder.length - 1)
                    break
                }
            }
            if (matchingFolder == null) {
                return null
            }

            val rootUri = settings.getSdCardUri(matchingFolder) ?: return null

            if (!path.startsWith(matchingFolder)) {
                // A path that matched the folder only when case was ignored is rejected here.
                return null
            }

            // The cache is consulted only after the mapping and URI are confirmed, so an entry is
            // not returned once its folder loses its mapping.
            val cachedDocumentFile: DocumentFile? = getCachedDocumentFile(path)
            if (cachedDocumentFile != null) {
                return cachedDocumentFile
            }

            var currentDoc: DocumentFile = DocumentFile.fromTreeUri(AppContext.getContext(), rootUri) ?: return null
            // The mapped folder itself is the tree root.
            if (matchingFolder == path) return currentDoc

            val subPath = path.substring(matchingFolder.length + 1)
            val pathParts: Array<String?> = subPath.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            // Each component is matched case-insensitively by listing its parent, and the first
            // missing component ends the walk with null.
            for (pathPart in pathParts) {
                currentDoc = findChild(currentDoc, pathPart!!) ?: return null
            }
            DocFile.Companion.putCache(path, currentDoc)
            return currentDoc
        }

        private fun getCachedDocumentFile(path: String): DocumentFile? {
            return cache.get(path)
        }

        /**
         * Returns the first child whose name matches ignoring case; a child whose name is null
         * never matches.
         */
        private fun findChild(parent: DocumentFile, name: String): DocumentFile? {
            for (child in parent.listFiles()) {
                if (name.equals(child.name, ignoreCase = true)) {
                    return child
                }
            }
            return null
        }

        // True for paths that java.io cannot read and must be accessed only through SAF
        private fun checkInaccessible(path: String): Boolean {
            val pathLc = path.lowercase(Locale.getDefault())

            // On API 30 and above, Android/data and Android/obb under primary external storage are
            // always SAF-only.
            if (Build.VERSION.SDK_INT > 29) {
                val sd = Environment.getExternalStorageDirectory().path.lowercase(Locale.getDefault())
                if (pathLc.startsWith("$sd/android/data") || pathLc.startsWith("$sd/android/obb")) {
                    return true
                }
            }

            // For a mapped folder the answer depends on whether java.io can read it now. Trailing
            // slashes are stripped and both sides are compared in lowercase, so /storage/ABCD
            // covers /storage/abcd/x but not /storage/ABCDE.
            for (folder in SyncSettings.getInstance().getSdCardAccess().keys) {
                var f = folder
                while (f.endsWith("/")) {
                    f = f.substring(0, f.length - 1)
                }
                if (TextUtils.equals(pathLc, f.lowercase(Locale.getDefault())) ||
                    pathLc.startsWith(f.lowercase(Locale.getDefault()) + "/")
                ) {
                    return !File(f).canRead()
                }
            }
            return false
        }


        /**
         * Uses the same matching as checkInaccessible, but any mapped folder answers true whatever
         * its readability. A path can therefore need SAF and still be reachable through java.io.
         */
        private fun checkNeedsSaf(path: String): Boolean {
            val pathLc = path.lowercase(Locale.getDefault())

            if (Build.VERSION.SDK_INT > 29) {
                val sd = Environment.getExternalStorageDirectory().path.lowercase(Locale.getDefault())
                if (pathLc.startsWith("$sd/android/data") || pathLc.startsWith("$sd/android/obb")) {
                    return true
                }
            }

            for (folder in SyncSettings.getInstance().getSdCardAccess().keys) {
                var f = folder
                while (f.endsWith("/")) {
                    f = f.substring(0, f.length - 1)
                }
                f = f.lowercase(Locale.getDefault())
                if (TextUtils.equals(pathLc, f) || pathLc.startsWith(f + "/")) {
                    return true
                }
            }
            return false
        }

        /**
         * Empties the shared cache; instances keep any documentFile they already hold.
         */
        fun clearCache() {
            cache.clear()
        }

        /**
         * Folders that do not exist keep their mapping. For the others, java.io tries to delete an
         * existing probe file or create a new one. If that returns true, the mapping is removed; a
         * false result or an IOException leaves it. The finally block removes any probe file left
         * behind.
         */
        fun validateSdCardMappings() {
            val startTime = System.currentTimeMillis()
            val settings: SyncSettings = SyncSettings.getInstance()
            val folderUris = settings.getSdCardAccess()
            for (folder in folderUris.keys) {
                val folderFile = File(folder)
                if (!folderFile.exists()) {
                    L.info("Folder does not exist, keep SAF URI for {}", folderFile)
                    continue
                }

                val temporaryFile = File(folder, ".#ttxwrite.tst")
                try {
                    if ((temporaryFile.exists() && temporaryFile.delete()) ||
                        (!temporaryFile.exists() && temporaryFile.createNewFile())
                    ) {
                        L.info("SAF is not needed, remove {} => {}", folder, folderUris[folder])
                        settings.removeSdCardAccess(folder)
                    }
                } catch (ex: IOException) {
                    L.info("Can't create test file with java.io, SAF is needed for {}", folder, ex)
                } finally {
                    if (temporaryFile.exists()) {
                        temporaryFile.delete()
                    }
                }
            }
            L.info("validateSdCardUriMapping: {} ms", System.currentTimeMillis() - startTime)
        }
    }
}
