package com.cylenex.autosync.dirchooser

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Toast
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.cylenex.autosync.R
import com.cylenex.autosync.app.BaseActivity
import kotlinx.coroutines.launch
import java.util.Collections
import java.util.Locale

/**
 * Base of the folder choosers: a list of the folders in the current path with ".." to go up, the
 * current path above it, and Select/Cancel below it. Subclasses list the entries of a path
 * (fetchEntries), create folders (createSubfolder) and decide which paths may be selected.
 *
 * Extras: "currentDir" (start path), "currentDirExist" (false asks to create it first) and
 * "defaultNewFolderName" (offered in the new folder dialog).
 */
abstract class DirChooser : BaseActivity() {

    /**
     * The result of listing one path: the entries, or null and an error message.
     */
    class FetchResult(val path: String, val entries: MutableList<Any>?, val error: String?)

    /**
     * Survives recreation: the current path, the listings already fetched and the lowercased
     * paths of folders used by other pairs.
     */
    class DirChooserViewModel : ViewModel() {
        var currentPath: String = ""
        var currentPathExists = true
        var defaultNewFolderName: String? = null
        var reservedFolders: MutableList<String>? = null
        var entriesByPath: MutableMap<String, MutableList<Any>> = Collections.synchronizedMap(HashMap())
        var initialized = false
    }

    lateinit var dirViewModel: DirChooserViewModel
    lateinit var binding: DirChooserBinding

    /**
     * What the user's licence allows to select.
     */
    val license = DirChooserLicense()

    val entriesCache: MutableMap<String, MutableList<Any>>
        get() = dirViewModel.entriesByPath

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dirViewModel = ViewModelProvider(this).get(DirChooserViewModel::class.java)
        binding = DirChooserBinding.inflate(layoutInflater)
        setContentView(binding.root)

        if (!dirViewModel.initialized) {
            dirViewModel.initialized = true
            val extras = intent.extras
            dirViewModel.currentPath = extras?.getString("currentDir") ?: getRootPath()
            dirViewModel.currentPathExists = extras?.getBoolean("currentDirExist", true) ?: true
            dirViewModel.defaultNewFolderName = extras?.getString("defaultNewFolderName")
        }

        binding.dirList.setOnItemClickListener { parent, _, position, _ ->
            val name = parent.getItemAtPosition(position)?.toString() ?: return@setOnItemClickListener
            onEntryClicked(name)
        }

        onPathChanged(dirViewModel.currentPath)
    }

    override fun onResume() {
        super.onResume()
        // A start path that does not exist yet is offered for creation once.
        if (!dirViewModel.currentPathExists) {
            dirViewModel.currentPathExists = true
            MaterialAlertDialogBuilder(this)
                .setMessage(R.string.message_folder_does_not_exist)
                .setPositiveButton(R.string.label_create) { _, _ -> createSubfolder(null) }
                .setNegativeButton(R.string.label_cancel, null)
                .show()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, MENU_NEW_FOLDER, 0, R.string.label_new_folder)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == MENU_NEW_FOLDER) {
            doNewDir(null)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    open fun createAdapter(entries: List<Any>, usedEntries: Set<Any>): ArrayAdapter<*> {
        return DirListingAdapter(this, entries, usedEntries)
    }

    /**
     * Creates the folder [name] in the current path, or the current path itself when null.
     */
    abstract fun createSubfolder(name: String?)

    abstract suspend fun fetchEntries(path: String): FetchResult

    /**
     * ".." goes to the parent; any other name enters that child of the current path.
     */
    open fun onEntryClicked(name: String) {
        val path = dirViewModel.currentPath
        dirViewModel.currentPath = when {
            name == ".." -> getParentPath()
            path.endsWith("/") || path.endsWith(":") -> path + name
            else -> "$path/$name"
        }
        onPathChanged(dirViewModel.currentPath)
    }

    /**
     * Shows [path]: the cached listing at once, else the progress bar while it is fetched.
     */
    open fun onPathChanged(path: String) {
        binding.currentDir.text = path
        updateSelectButton(path)
        val cached = entriesCache[path]
        if (cached != null) {
            showEntries(path, cached)
            return
        }
        binding.progressBar.visibility = View.VISIBLE
        binding.dirList.adapter = null
        dirViewModel.viewModelScope.launch {
            val result = fetchEntries(path)
            // The user may have moved on while this path was listed.
            if (result.path != dirViewModel.currentPath) return@launch
            binding.progressBar.visibility = View.GONE
            if (result.entries == null) {
                binding.errorText.visibility = if (result.error != null) View.VISIBLE else View.GONE
                binding.errorText.text = result.error
            } else {
                showEntries(result.path, result.entries)
            }
        }
    }

    private fun showEntries(path: String, entries: List<Any>) {
        binding.progressBar.visibility = View.GONE
        // Folders used by other pairs are marked; the adapter matches them lowercased.
        val used = HashSet<Any>()
        val prefix = (if (path.endsWith("/")) path else "$path/").lowercase(Locale.getDefault())
        val reserved = getReservedNames()
        for (entry in entries) {
            val name = entry.toString().lowercase(Locale.getDefault())
            if (reserved.contains(prefix + name)) used.add(name)
        }
        binding.dirList.adapter = createAdapter(entries, used)
        updateSelectButton(path)
    }

    private fun updateSelectButton(path: String) {
        val valid = isSelectable(path) && validatePath(path)
        binding.selectButton.isEnabled = valid
        val message = getErrorMessage()
        binding.errorText.visibility = if (!valid && message != null) View.VISIBLE else View.GONE
        binding.errorText.text = message
    }

    open fun getErrorMessage(): CharSequence? = null

    abstract fun getParentPath(): String

    abstract fun getRootPath(): String

    /**
     * Lowercased full paths of the folders other pairs use.
     */
    open fun getReservedNames(): List<String> = emptyList()

    open fun doSelect(view: View) {
        val result = Intent()
        result.putExtra("selectedDir", dirViewModel.currentPath)
        setResult(RESULT_OK, result)
        finish()
    }

    fun doCancel(view: View) {
        setResult(RESULT_CANCELED)
        finish()
    }

    open fun isSelectable(path: String): Boolean = true

    open fun validatePath(path: String): Boolean = true

    /**
     * Asks for the name of a new folder in the current path.
     */
    fun doNewDir(view: View?) {
        val input = LayoutInflater.from(this).inflate(R.layout.dir_chooser_new_folder, null) as EditText
        val defaultName = dirViewModel.defaultNewFolderName
        if (defaultName != null && entriesCache[dirViewModel.currentPath]?.any { it.toString().equals(defaultName, true) } != true) {
            input.setText(defaultName)
            input.selectAll()
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.label_new_folder)
            .setView(input)
            .setPositiveButton(R.string.label_create) { _, _ ->
                val name = input.text.toString().trim()
                if (name.isEmpty()) return@setPositiveButton
                if (name.contains(":") || name.contains(";") || name.contains("/") || name.contains("\\")) {
                    Toast.makeText(this, R.string.message_bad_folder_name, Toast.LENGTH_LONG).show()
                    return@setPositiveButton
                }
                createSubfolder(name)
            }
            .setNegativeButton(R.string.label_cancel, null)
            .show()
    }

    companion object {
        private const val MENU_NEW_FOLDER = 1
    }
}
