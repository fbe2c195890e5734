/*
 * Lets the user view, add, edit and delete exclude patterns kept in settings. Each change reads
 * the list from settings, modifies it, writes it back and installs a new adapter built from the
 * changed list. Tapping a row opens the same Edit/Delete context menu a long-press would. Adding
 * and editing share one input dialog that reports back through a PatternCallback.
 */
package com.cylenex.autosync.settings

import com.cylenex.autosync.R

import android.os.Bundle
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.cylenex.autosync.app.BaseActivity

class ExcludePatternsActivity : BaseActivity() {
    private lateinit var listView: ListView
    private lateinit var adapter: ArrayAdapter<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.exclude_patterns_title)
        setContentView(R.layout.exclude_patterns)

        listView = findViewById<ListView>(R.id.patternList)!!

        val emptyView = TextView(this)
        val shadedPadding = resources.getDimensionPixelSize(R.dimen.footerPadding)
        emptyView.setPadding(shadedPadding, 30, shadedPadding, 30)
        emptyView.setTextColor(-0x888889)
        emptyView.setText(R.string.exclude_patterns_hint)
        // A non-selectable footer, so the hint appears below the items whether the list is empty
        // or not, and it cannot be clicked.
        listView.addFooterView(emptyView, null, false)
        listView.setFooterDividersEnabled(true)

        val patterns = settings.getExcludePatterns()
        adapter = ArrayAdapter(this, R.layout.exclude_pattern_item, patterns.toTypedArray())
        listView.adapter = adapter
        listView.setOnItemClickListener { parent, view, position, id ->
            showItemContextMenu(parent, view, position, id)
        }
        // Long-press opens the context menu, and the tap listener above opens the same menu.
        registerForContextMenu(listView)
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo)
        // Only list rows carry AdapterContextMenuInfo; anything else gets no menu.
        if (menuInfo !is AdapterView.AdapterContextMenuInfo) {
            return
        }

        // Item ids 1 and 2 are the values matched in onContextItemSelected.
        menu.add(0, 1, 0, getString(R.string.label_edit))
        menu.add(0, 2, 0, getString(R.string.label_delete))
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        super.onContextItemSelected(item)
        if (item.menuInfo !is AdapterView.AdapterContextMenuInfo) {
            return false
        }

        val info = item.menuInfo as AdapterView.AdapterContextMenuInfo
        val position = info.position
        return when (item.itemId) {
            1 -> {
                editPattern(position)
                true
            }

            2 -> {
                // Reads the current list fresh from settings before removing. For example, [a, b,
                // c] with position 1 becomes [a, c] and is saved.
                val patterns = settings.getExcludePatterns()
                patterns.removeAt(position)
                settings.setExcludePatterns(patterns)
                // A new adapter replaces the old one because the old one was built over the
                // previous contents.
                adapter = ArrayAdapter(this, R.layout.exclude_pattern_item, patterns)
                listView.adapter = adapter
                true
            }

            else -> false
        }
    }

    private fun editPattern(position: Int) {
        val patterns = settings.getExcludePatterns()
        val pattern = patterns[position]
        showPatternDialog(pattern, object : PatternCallback() {
            override fun onPatternConfirmed(et: EditText) {
                // Trims leading and trailing characters up to and including space, so "  *.tmp "
                // becomes "*.tmp".
                val newValue = et.text.toString().trim { it <= ' ' }
                // Clearing the field in the edit dialog deletes the entry instead of storing an
                // empty pattern.
                if (newValue.isEmpty()) {
                    patterns.removeAt(position)
                } else {
                    patterns[position] = newValue
                }
                settings.setExcludePatterns(patterns)
                adapter = ArrayAdapter(this@ExcludePatternsActivity, R.layout.exclude_pattern_item, patterns)
                listView.adapter = adapter
            }
        })
    }

    private fun showItemContextMenu(parent: AdapterView<*>?, v: View, position: Int, id: Long) {
        // Starts the context menu from the tapped row, so a tap offers Edit and Delete just like a
        // long-press.
        v.showContextMenu()
    }

    /**
     * Public and takes a View, so it can serve as a click handler. Blank input is ignored, and a
     * new pattern is appended at the end.
     */
    fun doAddPattern(view: View) {
        showPatternDialog(null, object : PatternCallback() {
            override fun onPatternConfirmed(et: EditText) {
                val newValue = et.text.toString().trim { it <= ' ' }
                if (newValue.isEmpty()) {
                    return
                }

                val patterns = settings.getExcludePatterns()
                patterns.add(newValue)
                settings.setExcludePatterns(patterns)
                adapter = ArrayAdapter(this@ExcludePatternsActivity, R.layout.exclude_pattern_item, patterns)
                listView.adapter = adapter
            }
        })
    }

    /**
     * A null pattern opens an empty dialog for adding; otherwise the field is prefilled for
     * editing. Only OK reaches the callback, and Cancel changes nothing.
     */
    private fun showPatternDialog(pattern: String?, callback: PatternCallback) {
        val view = LayoutInflater.from(this).inflate(R.layout.exclude_pattern_dialog, null)
        val patternDialogInput: EditText = view.findViewById<EditText>(R.id.patternInput)!!
        if (pattern != null) {
            patternDialogInput.setText(pattern)
        }

        val dialog = MaterialAlertDialogBuilder(this)
            .setView(view)
            .setTitle(R.string.exclude_pattern_dialog_title)
            .setPositiveButton(R.string.label_ok) { _, _ ->
                this.onPatternDialogOk(callback, patternDialogInput)
            }
            .setNegativeButton(R.string.label_cancel, null)
            .create()

        // While the field has focus, the dialog window asks for the soft keyboard to stay visible.
        patternDialogInput.setOnFocusChangeListener { v, hasFocus ->
            this.onPatternFieldFocusChange(
                dialog,
                v,
                hasFocus
            )
        }

        dialog.show()
    }

    private fun onPatternFieldFocusChange(dialog: AlertDialog, v: View, hasFocus: Boolean) {
        if (hasFocus) {
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
    }

    private fun onPatternDialogOk(callback: PatternCallback, patternInput: EditText) {
        callback.onPatternConfirmed(patternInput)
    }

    /**
     * Receives the EditText rather than its text, so each caller does its own trimming and
     * empty-input handling.
     */
    abstract class PatternCallback {
        abstract fun onPatternConfirmed(et: EditText)
    }

    companion object
}
