/*
 * Lets the user pick a folder on one of the configured remote accounts and returns the account id
 * and folder path to the caller as the activity result. The account comes from saved state or the
 * launch extras, falling back to the first account, and can be switched from a spinner when
 * several exist. When the connection exposes more than one space, the root path is the empty
 * string and its listing shows the spaces; otherwise the root is "/". Folder listings are fetched
 * on the IO dispatcher and stored in entriesCache by path. Folder creation runs in the view
 * model's scope behind a progress dialog that is also held in the view model.
 */
package com.cylenex.autosync.dirchooser

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.cylenex.autosync.sync.FolderPair
import com.cylenex.autosync.sync.SyncState
import com.cylenex.autosync.sync.remote.RemoteException
import com.cylenex.autosync.util.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.cylenex.autosync.sync.remote.RemoteAccount
import app.auth.ui.AccountItemBinding
import com.cylenex.autosync.util.BindingAdapterUtils
import com.cylenex.logging.L
import com.cylenex.autosync.sync.remote.RemoteConnection
import app.auth.ui.RemoteRoot
import com.cylenex.autosync.sync.remote.RemoteSpace
import com.cylenex.onedrive.OneDriveConnection
import com.cylenex.autosync.R
import com.squareup.phrase.Phrase
import java.text.Normalizer
import java.util.Collections
import java.util.Locale

class RemoteDirChooser : DirChooser() {
    /**
     * Holds the account, account adapter, loaded spaces and progress dialog, so they survive
     * activity recreation; set at the start of onCreate.
     */
    private lateinit var remoteViewModel: RemoteDirChooserViewModel
    /**
     * Set by validatePath when a path is rejected and returned by getErrorMessage.
     */
    private var errorMessage: CharSequence? = null

    /**
     * Builds the multi-space root listing from the connection's spaces. The spaces are loaded into
     * the view model only once per account. A RemoteException becomes a result with null entries
     * and the exception message.
     */
    private fun listCachedEntries(): DirChooser.FetchResult {
        val path = getRootPath()
        return try {
            if (remoteViewModel.roots == null) {
                remoteViewModel.roots = getRemoteConnection().spaces
            }
            // A new list is made so that later additions to the cached entries do not change
            // roots.
            val entries: MutableList<Any> = ArrayList<Any>(remoteViewModel.roots!!)
            entriesCache[path] = entries
            DirChooser.FetchResult(path, entries, null) // Success
        } catch (ex: RemoteException) {
            L.error("Exception", ex)
            DirChooser.FetchResult(path, null, ex.message)
        }
    }

    /**
     * Resolved through the current account on each call, so after an account switch every caller
     * gets the new account's connection.
     */
    private fun getRemoteConnection(): RemoteConnection {
        return remoteViewModel.remoteAccount.getConnection()
    }

    /**
     * Keeps at most one dialog. If creating or showing it throws, the reference is cleared so a
     * later call can try again.
     */
    private fun showProgressDialog() {
        if (remoteViewModel.progressDialog == null) {
            try {
                val dlg = NonCancelableProgressDialog(this)
                remoteViewModel.progressDialog = dlg
                dlg.setMessage(getString(R.string.message_creating_folder))
                dlg.show()
            } catch (ignore: Exception) {
                remoteViewModel.progressDialog = null
            }
        }
    }

    /**
     * Dismiss failures are ignored, and the reference is cleared in every case, so the next
     * showProgressDialog builds a fresh dialog.
     */
    private fun dismissProgressDialog() {
        if (remoteViewModel.progressDialog != null) {
            try {
                remoteViewModel.progressDialog!!.dismiss()
            } catch (ignore: Exception) {
            }
        }
        remoteViewModel.progressDialog = null
    }

    /**
     * Space entries get their own adapter only on the root listing of a multi-space connection.
     * Every other listing uses the base adapter.
     */
    override fun createAdapter(entries: List<Any>, usedEntries: Set<Any>): ArrayAdapter<*> {
        return if (getRootPath() == dirViewModel.currentPath && (getRemoteConnection().spaces.size > 1)) {
            RemoteSpaceAdapter(this, entries)
        } else {
            super.createAdapter(entries, usedEntries)
        }
    }

    /**
     * Builds the target path, for example "/Docs" with "New" gives "/Docs/New", and "/" with "New"
     * gives "/New". With a null name, the current path itself is created.
     */
    override fun createSubfolder(name: String?) {
        var path = dirViewModel.currentPath
        if (name != null) {
            if (path.endsWith("/")) {
                path = path + name
            } else {
                path = path + "/" + name
            }
        }
        val newPath = path
        // Runs on the view model's scope, so the dialog and navigation happen on the main thread
        // while the remote call runs inside withContext on IO.
        dirViewModel.viewModelScope.launch {
            showProgressDialog()

            val success = withContext(Dispatchers.IO) {
                try {
                    // An unready connection is reported as a plain failure rather than an
                    // exception.
                    if (!getRemoteConnection().isReady) {
                        L.error(
                            "Can't authenticate connection to {}",
                            getRemoteConnection().account?.getName()
                        )
                        return@withContext false
                    }
                    (getRemoteConnection() as OneDriveConnection).createFolder(newPath)

                    // Adds the new name to the cached listing of the current folder so it appears
                    // without a refetch. The comparator maps ".." to an empty string, keeping it
                    // first. For example, [.., b] plus "A" sorts to [.., A, b].
                    name?.let {
                        entriesCache[dirViewModel.currentPath]?.let {
                            if (!it.contains(name)) {
                                it.add(name)
                                it.sortWith { a, b ->
                                    (if (a == ".." ) "" else a.toString())
                                        .compareTo(if (b == ".." ) "" else b.toString(),
                                            ignoreCase = true)
                                }
                            }
                        }
                    }
                    true
                } catch (ex: RemoteException) {
                    L.error(
                        "Cannot create remote folder {}",
                        newPath, ex
                    )
                    false
                }
            }
            dismissProgressDialog()

            // On success the chooser moves into the new folder and refreshes.
            if (success) {
                dirViewModel.currentPath = newPath
                onPathChanged(dirViewModel.currentPath)
            } else {
                val cloudName = remoteViewModel.remoteAccount.getDefaultName()
                val message =
                    Phrase.from(this@RemoteDirChooser, R.string.message_cannot_create_folder)
                        .put("cloud_name", cloudName)
                        .format().toString()
                // When the account is logged out, the not-connected message is put before the
                // generic failure text.
                Utils.showMessage(
                    this@RemoteDirChooser, (if (!remoteViewModel.remoteAccount.isLoggedIn()) (
                            getString(
                                R.string.message_not_connected
                            ) + "\n" + message
                            ) else message
                            ))

                // A failed creation of the current path itself sends the user back to the root.
                if (name == null) {
                    dirViewModel.currentPath = getRootPath()
                    onPathChanged(dirViewModel.currentPath)
                }
            }
        }
    }

    /**
     * Special navigation applies only when the connection has more than one space. Every case not
     * handled here falls through to the base class's navigation.
     */
    override fun onEntryClicked(name: String) {

        if ((getRemoteConnection().spaces.size > 1)) {
            if (getRootPath() == dirViewModel.currentPath) { // root is selected
                // On the space listing, a click is matched by label. The shared folders space
                // opens "/", and any other space opens its key followed by ":".
                for (root in remoteViewModel.roots!!) {
                    if (root.label == name) {
                        if (root == RemoteRoot.sharedFoldersRoot) {
                            dirViewModel.currentPath = "/"
                            onPathChanged(dirViewModel.currentPath)
                        } else {
                            super.onEntryClicked(root.key + ":")
                        }
                        return
                    }
                }
            } else if (dirViewModel.currentPath.endsWith(":")) {
                // At a space root, such as "/k:", the only slash is at index 0, so ".." returns to
                // the space listing.
                if (name == "..") {
                    // moving to the root level?
                    if (dirViewModel.currentPath.lastIndexOf("/") == 0) {
                        dirViewModel.currentPath = getRootPath()
                        onPathChanged(dirViewModel.currentPath)
                        return
                    }
                } else {
                    // selecting root folder?
                    val prefix = RemoteRoot.rootPrefix(name)
                    // Treats the click as entering the space's root folder when "/" plus the name
                    // equals the current path extended by the name's root prefix.
                    if ("/" + name == dirViewModel.currentPath + prefix) {
                        dirViewModel.currentPath = dirViewModel.currentPath + prefix
                        onPathChanged(dirViewModel.currentPath)
                        return
                    }
                }
            } else if (dirViewModel.currentPath == "/" && name == "..") {
                dirViewModel.currentPath = getRootPath()
                onPathChanged(dirViewModel.currentPath)
                return
            }
        }

        super.onEntryClicked(name)
    }

    /**
     * Runs entirely on IO. A multi-space root returns the space list. Any other path gets a
     * folder-only listing, sorted case-insensitively, with ".." first unless the path is the root.
     */
    override suspend fun fetchEntries(path: String): DirChooser.FetchResult {
        return withContext(Dispatchers.IO) {
            var path2 = path

            if (getRootPath() == path2) {
                if ((getRemoteConnection().spaces.size > 1)) {
                    return@withContext listCachedEntries()
                } else {
                    dirViewModel.currentPath = "/"
                    path2 = "/"
                }
            }

            // The sync paused flag is cleared while listing and restored in the finally block,
            // whatever the outcome.
            val state = SyncState.getInstance()
            val paused = state.isPaused
            state.isPaused = false
            val entries: MutableList<Any> = ArrayList()
            try {
                if (!getRemoteConnection().isReady) {
                    L.error(
                        "Can't authenticate connection to {}",
                        remoteViewModel.remoteAccount.getName()
                    )
                    // A connection that is not ready yields a result with neither entries nor an
                    // error message.
                    return@withContext DirChooser.FetchResult(path2, null, null)
                }

                if (remoteViewModel.roots == null) {
                    remoteViewModel.roots = getRemoteConnection().spaces
                }
                getRemoteConnection().listFiles(path2, false).filter { it.isFolder() }.let { dirs ->
                    for (dir in dirs) {
                        val name = dir.getName()!!
                        // Names that are not NFC-normalized are only logged; they are still listed
                        // unchanged.
                        if (!Normalizer.isNormalized(name, Normalizer.Form.NFC)) {
                            L.warn(
                                "Remote filename is not NFC-normalized: {}",
                                dir.getMediaPath()
                            )
                        }
                        entries.add(name)
                    }
                    entries.sortWith { a, b -> a.toString().compareTo(b.toString(), ignoreCase = true) }
                }
                // Add ".." entry unless at root
                if (path2 != getRootPath()) entries.add(0, "..")

                entriesCache[path2] = entries
                DirChooser.FetchResult(path2, entries, null)
            } catch (ex: RemoteException) {
                DirChooser.FetchResult(path2, null, ex.message)
            }
            finally {
                state.isPaused = paused
            }
        }
    }

    /**
     * After the base class updates, the header shows the connection's display form of the path,
     * not the raw path.
     */
    override fun onPathChanged(path: String) {
        super.onPathChanged(path)
        binding.currentDir.text =
            getRemoteConnection().getDisplayPath(dirViewModel.currentPath)
    }

    override fun getErrorMessage(): CharSequence? {
        return errorMessage
    }

    /**
     * Backslashes are treated as separators, and anything below the first level loses its last
     * segment; for example, "/a/b" gives "/a". A first-level path falls back to the root, except
     * in multi-space mode, where a recognised space root is cut after its last ":" and other
     * first-level paths go to "/".
     */
    override fun getParentPath(): String {
        val p = dirViewModel.currentPath.replace('\\', '/')
        val l = p.lastIndexOf('/')
        if (l > 0) {
            return p.substring(0, l)
        }
        if ((getRemoteConnection().spaces.size > 1)) {
            if (!RemoteRoot.rootPrefix(p).isEmpty()
                && (RemoteRoot.isHomeRootPath(p)
                        || RemoteRoot.isTeamRootPath(p)
                        || RemoteRoot.isSharedFoldersPath(p)
                        || RemoteRoot.isAlbumRootPath(p)
                        || RemoteRoot.isDeviceRootPath(p))
            ) {
                val ll = p.lastIndexOf (':')
                if (ll > 0) {
                    return p.substring (0, ll + 1)
                }
            } else if (l == 0) {
                return "/"
            }
        }
        return getRootPath()
    }

    /**
     * The root is "" with several spaces and "/" with one. Many methods compare currentPath to
     * this value to detect the root listing.
     */
    override fun getRootPath(): String {
        return if ((getRemoteConnection().spaces.size > 1)) "" else "/"
    }

    /**
     * Built lazily from the remote folders of all folder pairs on this account, lowercased with
     * the default locale. It is reset to null on account switch so it is rebuilt.
     */
    override fun getReservedNames(): List<String> {
        if (dirViewModel.reservedFolders == null) {
            dirViewModel.reservedFolders = ArrayList()
            val remoteAccountId = remoteViewModel.remoteAccount.getAccountId()
            for (folderPair in FolderPair.getAll()) {
                if (TextUtils.equals(remoteAccountId, folderPair.remoteAccountId)) {
                    dirViewModel.reservedFolders?.add(folderPair.remoteFolder.lowercase(Locale.getDefault()))
                }
            }
        }
        return dirViewModel.reservedFolders!!
    }

    /**
     * Returns the account id and path under the same extra keys that onCreate reads.
     */
    override fun doSelect(view: View) {
        val result = Intent()
        result.putExtra("currentAccountId", remoteViewModel.remoteAccount.getAccountId())
        result.putExtra("selectedDir", dirViewModel.currentPath)
        setResult(RESULT_OK, result)
        finish()
    }

    /**
     * Rejects the empty multi-space root, space roots whose only slash is at index 0, and
     * top-level shared folders paths.
     */
    override fun isSelectable(path: String): Boolean {
        if (path.isEmpty()) {
            return false
        }
        if (path.endsWith(":")) {
            if (path.lastIndexOf("/") == 0) return false
        } else if (RemoteRoot.isSharedFoldersPath(path)) {
            if (path.lastIndexOf("/") == 0) return false
        }
        return true
    }

    override fun validatePath(path: String): Boolean {
        // The message is cleared first so a stale one from an earlier path is never shown. After
        // that, the first failing check decides the message.
        setErrorMessage(null)
        if (path.isEmpty()) return false
        if (path.endsWith(":")) {
            if (path.lastIndexOf("/") == 0) return false
        }
        // The shared folders, album root and device root paths are each accepted only when the
        // licence allows special folders.
        if (RemoteRoot.isSharedFoldersPath(path) && !license.canSyncSpecialFolders()) {
            setErrorMessage(getString(R.string.message_shared_folders_not_selectable))
            return false
        }
        if (RemoteRoot.isAlbumRootPath(path) && !license.canSyncSpecialFolders()) {
            setErrorMessage(getString(R.string.message_album_root_not_selectable))
            return false
        }
        if (RemoteRoot.isDeviceRootPath(path) && !license.canSyncSpecialFolders()) {
            setErrorMessage(getString(R.string.message_device_root_not_selectable))
            return false
        }
        // The "/" root needs a separate licence permission, and its message names the account's
        // cloud.
        if (path == "/" && !license.canSyncRootFolder()) {
            val cloudName = remoteViewModel.remoteAccount.getDefaultName()
            setErrorMessage(
                Phrase.from(this, R.string.message_root_folder_not_selectable)
                    .put("cloud_name", cloudName)
                    .format().toString()
            )
            return false
        }
        // Even with a licence, a top-level shared folders path is not selectable.
        if (RemoteRoot.isSharedFoldersPath(path)) {
            if (path.lastIndexOf("/") == 0)
                return false
        }
        return true
    }

    /**
     * Saved state takes priority over the launch extras for the account id. An unknown or missing
     * id falls back to the first account.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        remoteViewModel = ViewModelProvider(this@RemoteDirChooser)
            .get(RemoteDirChooserViewModel::class.java)
        val extras = if (savedInstanceState == null) intent.extras else savedInstanceState
        val currentId = extras?.getString("currentAccountId")
        val remoteAccounts = RemoteAccount.getAllAccounts()
        var current: RemoteAccount? = if (currentId != null) RemoteAccount.findAccount(currentId) else null
        if (current == null && remoteAccounts.size > 0) {
            // default to first account
            current = remoteAccounts[0]
        }
        // super.onCreate is still called before finishing because an Android activity must call
        // it. Any exception from the base setup is ignored here.
        if (current == null) {
            // No remote account. Nothing to do.
            try {
                super.onCreate(savedInstanceState)
            } catch (ex: Exception) {
                // Ignore
            }
            finish()
            return
        }
        // The account and adapter are stored before super.onCreate, so the base setup can already
        // call the overrides that use them.
        remoteViewModel.remoteAccount = current
        remoteViewModel.accountAdapter =
            AccountAdapter(this@RemoteDirChooser, remoteAccounts)
        super.onCreate(savedInstanceState)
        setTitle(R.string.title_select_remote_folder)
        val currentDir = binding.currentDir
        BindingAdapterUtils.setCompoundDrawableWithTint(currentDir, R.drawable.ic_space_my_files, 0)
        // The account spinner is shown only when there is more than one account to choose from.
        if (remoteAccounts.size > 1) {
            binding.accountSpinner.visibility = View.VISIBLE
            binding.accountSpinner.adapter = remoteViewModel.accountAdapter
            val a = remoteViewModel.accountAdapter.findAccountPosition(
                remoteViewModel.remoteAccount.getAccountId()!!
            )
            if (a >= 0) {
                binding.accountSpinner.setSelection(a)
            }
            binding.accountSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    L.debug(
                        "RemoteDirChooser.account.onItemSelected: position={}",
                        position
                    )
                    val accountInfo = remoteViewModel.accountAdapter.getItem(position)
                        ?: return
                    val currentDir = binding.currentDir
                    BindingAdapterUtils.setCompoundDrawableWithTint(currentDir, R.drawable.ic_space_my_files, 0)
                    val newId = accountInfo.getAccountId()
                    val oldId = remoteViewModel.remoteAccount.getAccountId()
                    // The spinner can report the current selection again. The id check makes that
                    // a no-op, while a real switch drops the reserved names, the cache and the
                    // spaces, then reloads the new account's root.
                    if (!TextUtils.equals(newId, oldId)) {
                        remoteViewModel.remoteAccount = accountInfo
                        dirViewModel.reservedFolders = null
                        dirViewModel.entriesByPath = Collections.synchronizedMap(HashMap())
                        remoteViewModel.roots = null
                        dirViewModel.currentPath = getRootPath()
                        onPathChanged(
                            dirViewModel.currentPath
                        )
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                    L.debug("RemoteDirChooser.account.onNothingSelected")
                }
            }
        }
    }

    /**
     * Stores the account id under the key that onCreate reads back on recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("currentAccountId", remoteViewModel.remoteAccount.getAccountId())
    }

    /**
     * Dismissed before stopping so the dialog does not stay attached to an activity that is no
     * longer visible.
     */
    override fun onStop() {
        dismissProgressDialog()
        super.onStop()
    }

    fun setErrorMessage(errorMessage: CharSequence?) {
        this.errorMessage = errorMessage
    }

    /**
     * Spinner adapter over the accounts, using one item layout for both the closed spinner and its
     * drop-down.
     */
    class AccountAdapter(context: Context, remoteAccounts: List<RemoteAccount>) :
        ArrayAdapter<RemoteAccount>(context, R.layout.account_item, remoteAccounts) {
        /**
         * Linear search by account id; returns -1 when no item matches.
         */
        fun findAccountPosition(id: String): Int {
            val numAccounts = count
            for (a in 0 until numAccounts) {
                val accountInfo = getItem(a)
                if (accountInfo != null && TextUtils.equals(accountInfo.getAccountId(), id)) {
                    return a
                }
            }
            return -1
        }

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            return getView(position, convertView, parent)
        }

        /**
         * Reuses a binding found in the recycled view's tag when present, and otherwise inflates a
         * new one. Each item is wrapped in AccountInfo before binding.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var binding: AccountItemBinding? = null
            if (convertView != null) {
                binding = convertView.tag as AccountItemBinding?
            }
            if (binding == null) {
                val inflater =
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                binding = AccountItemBinding.inflate(
                    inflater, parent, false
                )
            }
            binding!!.account = AccountInfo(getItem(position)!!)
            binding.executePendingBindings()
            return binding.root
        }
    }

    /**
     * Fields persist across configuration changes. The lateinit fields are assigned in onCreate
     * before any use.
     */
    class RemoteDirChooserViewModel : ViewModel() {
        var progressDialog: NonCancelableProgressDialog? = null
        lateinit var remoteAccount: RemoteAccount
        lateinit var accountAdapter: AccountAdapter
        /**
         * Null means the spaces are not loaded yet. It is reset on account switch.
         */
        var roots: List<RemoteSpace>? = null
    }

    /**
     * Missing account names or usernames become empty strings, so the item layout never gets null
     * text.
     */
    class AccountInfo(private val account: RemoteAccount) {
        val name: String = account.getName() ?: ""
        val description: String = account.getUsername() ?: ""

    }

    /**
     * Back presses are ignored so the dialog stays up until dismissProgressDialog removes it.
     */
    class NonCancelableProgressDialog(context: Context) : ProgressDialog(context) {
        override fun onBackPressed() {
            // do nothing on back press
        }
    }

}
