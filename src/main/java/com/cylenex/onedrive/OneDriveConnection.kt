package com.cylenex.onedrive

import androidx.fragment.app.FragmentActivity
import com.cylenex.autosync.sync.SyncMode
import com.cylenex.autosync.sync.TransferListener
import com.cylenex.autosync.sync.remote.NonFatalRemoteException
import com.cylenex.autosync.sync.remote.RemoteConnection
import com.cylenex.autosync.sync.remote.RemoteEntry
import com.cylenex.autosync.sync.remote.RemoteException
import com.cylenex.autosync.util.DocFile
import com.cylenex.autosync.util.HttpClient
import com.cylenex.logging.L
import com.cylenex.onedrive.model.Children
import com.cylenex.onedrive.model.Delta
import com.cylenex.onedrive.model.Folder
import com.cylenex.onedrive.model.Item
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Call
import retrofit2.Response
import java.io.File
import java.io.IOException

/**
 * The RemoteConnection of a OneDrive account. Remote paths are absolute paths in the user's own
 * drive, like "/Documents/a b.txt". Calls go through IOneDriveService (built by ODConnection with
 * the token of MsalAuth); uploads and downloads through FileUploader and FileDownloader.
 */
class OneDriveConnection(override val account: OneDriveAccount) : RemoteConnection() {
    private val msalAuth = MsalAuth(account)
    private var service: IOneDriveService? = null
    private var myDriveId: String? = null
    private var cache: OneDriveEntryCache? = null

    @Synchronized
    fun service(): IOneDriveService {
        if (service == null) service = ODConnection.createService(msalAuth)
        return service!!
    }

    /** The plain HTTP client, for server-issued URLs (upload sessions, downloads, copy monitors). */
    fun httpClient(): OkHttpClient = HttpClient.client()

    fun accountId(): String? = account.accountId()

    /** OneDrive for Business reports only QuickXor hashes; personal drives also SHA-1. */
    fun useQuickXor(): Boolean = true

    fun login(activity: FragmentActivity, listener: AuthListener) {
        msalAuth.login(activity, listener, account.email())
    }

    override val isReady: Boolean
        get() = account.isLoggedIn()

    override val isConnected: Boolean
        get() = msalAuth.isLoggedIn && msalAuth.accessToken != null

    /**
     * Signs the account out of MSAL. After a restart MsalAuth knows the account only once a silent
     * login matched it, so that is tried first.
     */
    override fun disconnect() {
        if (!msalAuth.isLoggedIn) msalAuth.loginSilently(false)
        msalAuth.logout()
        synchronized(this) {
            cache?.close()
            cache = null
            service = null
            myDriveId = null
        }
    }

    /**
     * Makes sure a token is at hand: refreshes it silently (MSAL refreshes early when it is about
     * to expire). Without a signed-in account there is nothing to send, so this fails at once
     * rather than letting Graph answer 401 over and over.
     */
    @Throws(RemoteException::class)
    private fun authenticate() {
        msalAuth.loginSilently(false)
        if (msalAuth.accessToken == null) {
            throw RemoteException("OneDrive account is not signed in")
        }
    }

    @Throws(RemoteException::class)
    private fun <T> execute(call: Call<T>, what: String): Response<T> {
        authenticate()
        try {
            return call.execute()
        } catch (e: IOException) {
            throw NonFatalRemoteException("Can't $what", e)
        }
    }

    @Throws(RemoteException::class)
    private fun <T : Any> body(call: Call<T?>, what: String): T {
        val response = execute(call, what)
        if (!response.isSuccessful) throw RemoteException("Can't $what", HttpException(response))
        return response.body() ?: throw RemoteException("Can't $what: empty answer")
    }

    @Throws(RemoteException::class)
    internal fun fetchAccountInfo(): OneDriveRawAccount {
        val user = body(service().getCurrentUser(), "read the user")
        val drive = body(service().getMyDrive(), "read the drive")
        synchronized(this) { myDriveId = drive.Id }
        return OneDriveRawAccount(msalAuth.accountId ?: account.accountId()!!, user, drive)
    }

    @Throws(RemoteException::class)
    fun driveId(): String? {
        synchronized(this) { if (myDriveId != null) return myDriveId }
        val drive = body(service().getMyDrive(), "read the drive")
        synchronized(this) { myDriveId = drive.Id }
        return drive.Id
    }

    @get:Throws(RemoteException::class)
    override val freeSpace: Long
        get() {
            val quota = body(service().getMyDrive(), "read the drive").Quota ?: return -1L
            val total = quota.total ?: return -1L
            return total - (quota.used ?: 0L)
        }

    override fun prepareSync(mode: SyncMode) {
        authenticate()
    }

    override fun finishSync(mode: SyncMode) {
        synchronized(this) {
            cache?.close()
            cache = null
        }
    }

    /** The account's entry cache, opened on first use and closed by finishSync. */
    @Synchronized
    @Throws(RemoteException::class)
    private fun cache(): OneDriveEntryCache {
        cache?.let { return it }
        val id = account.accountId() ?: throw RemoteException("OneDrive account is not signed in")
        val c = OneDriveEntryCache.openCache(id)
        c.setAccountId(id)
        cache = c
        return c
    }

    private fun normalize(remotePath: String?): String {
        if (remotePath == null || remotePath.isEmpty() || remotePath == "/") return "/"
        val p = if (remotePath.startsWith("/")) remotePath else "/$remotePath"
        return p.trimEnd('/')
    }

    /** The item at the path, with its download URL; null when there is none. */
    @Throws(RemoteException::class)
    private fun findItem(path: String): Item? {
        val call = if (path == "/") service().getRootItem(driveId()) else service().getRootItemByPath(driveId(), path)
        val response = execute(call, "look up $path")
        if (response.code() == 404) return null
        if (!response.isSuccessful) throw RemoteException("Can't look up $path", HttpException(response))
        return response.body()
    }

    @Throws(RemoteException::class)
    override fun findEntry(remotePath: String?): OneDriveEntry? {
        val path = normalize(remotePath)
        val item = findItem(path) ?: return null
        processItem(item)
        if (path == "/") {
            return OneDriveEntry.Builder().setId(item.id).setDriveId(item.parentReference?.driveId ?: driveId())
                .setName("").setParentPath("/").setType("folder").build()
        }
        return OneDriveEntry.fromItem(File(path).parent ?: "/", item, useQuickXor())
    }

    /**
     * The entry at the path; a folder is created there (with its missing parents) when nothing
     * is there yet.
     */
    @Throws(NonFatalRemoteException::class)
    override fun getEntry(remotePath: String?): OneDriveEntry {
        try {
            return findEntry(remotePath) ?: createFolder(normalize(remotePath))
        } catch (e: NonFatalRemoteException) {
            throw e
        } catch (e: RemoteException) {
            throw NonFatalRemoteException(e.message ?: "Can't get $remotePath", e)
        }
    }

    /** Creates the folder at the path, and any missing parent, and returns it. */
    @Throws(RemoteException::class)
    fun createFolder(remotePath: String): OneDriveEntry {
        val path = normalize(remotePath)
        findEntry(path)?.let { if (it.isFolder()) return it }
        val parentPath = File(path).parent ?: "/"
        val parent = findEntry(parentPath) ?: createFolder(parentPath)
        val request = Item()
        request.name = File(path).name
        request.folder = Folder(null)
        val item = body(service().createChildItem(parent.driveId() ?: driveId(), parent.itemId(), request), "create folder $path")
        processItem(item)
        L.info("Created OneDrive folder {}", path)
        return OneDriveEntry.fromItem(parentPath, item, useQuickXor())
    }

    /**
     * Lists a folder page by page (Graph hands out at most 200 per page and an absolute
     * @odata.nextLink for the next one). A recursive listing goes through the delta of the folder
     * and the entry cache: the first one stores the whole subtree, later ones only what changed
     * since the saved deltaLink.
     */
    @Throws(RemoteException::class)
    override fun listFiles(remoteFolder: String?, recursive: Boolean): List<RemoteEntry> {
        val path = normalize(remoteFolder)
        val folder = findEntry(path) ?: throw NonFatalRemoteException("No such OneDrive folder: $path")
        if (recursive) return listTree(path, folder)
        val result = ArrayList<RemoteEntry>()
        var page: Children? = body(service().listChildren(folder.driveId() ?: driveId(), folder.itemId()), "list $path")
        while (page != null) {
            for (item in page.Children) {
                processItem(item)
                val entry = OneDriveEntry.fromItem(path, item, useQuickXor())
                result.add(entry)
                if (recursive && entry.isFolder()) {
                    result.addAll(listFiles(entry.path(), true))
                }
            }
            page = page.Odata_nextLink?.let { nextPage(it, path) }
        }
        return result
    }

    @Throws(RemoteException::class)
    private fun listTree(path: String, folder: OneDriveEntry): List<RemoteEntry> {
        val folderId = folder.itemId() ?: throw NonFatalRemoteException("No id for OneDrive folder $path")
        val c = cache()
        val deltaLink = c.getDeltaToken(path, folderId)
        var page: Delta
        if (deltaLink == null) {
            // No saved state: start over, dropping whatever the cache held for this root.
            c.saveDeltaToken(path, null, null)
            page = body(service().getItemDelta(folder.driveId() ?: driveId(), folderId), "list $path")
        } else {
            page = rawGet(deltaLink, Delta::class.java, path)
        }
        while (true) {
            for (item in page.Value ?: emptyList()) {
                processItem(item)
                c.storeItem(path, item, useQuickXor())
            }
            val next = page.NextLink
            if (next == null) {
                page.DeltaLink?.let { c.saveDeltaToken(path, folderId, it) }
                break
            }
            page = rawGet(next, Delta::class.java, path)
        }
        val result = ArrayList<RemoteEntry>()
        fun walk(folderPath: String) {
            for (entry in c.listChildren(folderPath, false) ?: emptyList()) {
                result.add(entry)
                if (entry.isFolder()) walk(entry.path())
            }
        }
        walk(path)
        return result
    }

    @Throws(RemoteException::class)
    private fun nextPage(url: String, path: String): Children = rawGet(url, Children::class.java, path)

    /** GETs a server-issued absolute URL (a nextLink or deltaLink) with the account's token. */
    @Throws(RemoteException::class)
    private fun <T> rawGet(url: String, type: Class<T>, path: String): T {
        authenticate()
        val request = Request.Builder().url(url)
            .header("Authorization", "Bearer " + msalAuth.accessToken)
            .header("Accept", "application/json")
            .build()
        try {
            httpClient().newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw RemoteException("Can't list $path", HttpException(response))
                return GsonFactory.createGson().fromJson(response.body!!.charStream(), type)
            }
        } catch (e: IOException) {
            throw NonFatalRemoteException("Can't list $path", e)
        }
    }

    @Throws(RemoteException::class)
    override fun delete(remotePath: String?) {
        deleteEntry(normalize(remotePath))
    }

    /** Moves the item at the path to the recycle bin; a path with nothing there is left alone. */
    @Throws(RemoteException::class)
    fun deleteEntry(path: String) {
        val entry = findEntry(path) ?: return
        val response = execute(service().deleteItem(entry.driveId() ?: driveId(), entry.itemId()), "delete $path")
        if (!response.isSuccessful && response.code() != 404) {
            throw RemoteException("Can't delete $path", HttpException(response))
        }
        L.info("Deleted OneDrive item {}", path)
    }

    /** Deletes the item at the path for good, bypassing the recycle bin (the pair's permanent delete option). */
    @Throws(RemoteException::class)
    override fun deleteRemote(remotePath: String) {
        val path = normalize(remotePath)
        val entry = findEntry(path) ?: return
        val response = execute(service().permanentDeleteItem(entry.driveId() ?: driveId(), entry.itemId()), "permanently delete $path")
        if (!response.isSuccessful && response.code() != 404) {
            throw RemoteException("Can't delete $path", HttpException(response))
        }
        L.info("Permanently deleted OneDrive item {}", path)
    }

    override fun upload(
        parentEntry: RemoteEntry?,
        localFile: DocFile,
        existingEntry: RemoteEntry?,
        byteCountReporter: TransferListener?,
    ): RemoteEntry? {
        authenticate()
        val parent = parentEntry as? OneDriveEntry
            ?: throw NonFatalRemoteException("No OneDrive folder to upload ${localFile.getPath2()} to")
        return FileUploader(service(), this).upload(parent, localFile, existingEntry, byteCountReporter ?: NO_PROGRESS)
    }

    override fun download(entry: RemoteEntry?, targetFile: File, byteCountReporter: TransferListener?): File? {
        var od = entry as? OneDriveEntry ?: throw NonFatalRemoteException("Not a OneDrive entry: $entry")
        authenticate()
        // Listings carry no download URL: it is fetched with the item.
        if (od.downloadUrl == null) {
            od = findEntry(od.path()) ?: throw NonFatalRemoteException("OneDrive file is gone: ${od.path()}")
        }
        FileDownloader(this).download(od, targetFile, byteCountReporter ?: NO_PROGRESS)
        return targetFile
    }

    companion object {
        private val NO_PROGRESS = object : TransferListener {
            override fun onProgress(bytes: Long) {}
        }

        /** Logs the item that a call returned, for tracing. */
        fun processItem(item: Item?) {
            if (item != null && L.isTraceEnabled()) {
                L.trace("Item {} id={} size={} folder={} lastModified={}", item.name, item.id, item.size, item.folder != null, item.lastModified)
            }
        }
    }
}
