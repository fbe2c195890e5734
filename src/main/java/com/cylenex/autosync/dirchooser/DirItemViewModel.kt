package com.cylenex.autosync.dirchooser

import androidx.core.text.HtmlCompat
import com.cylenex.autosync.R
import com.cylenex.autosync.sync.remote.RemoteSpace
import com.cylenex.autosync.util.AppContext

/**
 * Base view model for items in the directory chooser lists.
 *
 * Subclasses supply their own icon and label.
 */
open class DirItemViewModel(
    private val label: String?,
    private val used: Boolean
) {
    /**
     * Used by subclasses that override both getters; without overrides getLabel returns null.
     */
    constructor() : this(null, false)

    /** Resource ID for the icon to display next to [label]. */
    open fun getIconRes(): Int = when {
        label == ".." -> R.drawable.ic_folder_parent  // parent directory entry
        used -> R.drawable.ic_folder_used
        else -> R.drawable.ic_folder
    }

    /** Text to display for this item. */
    open fun getLabel(): CharSequence? = when {
        label == null -> null
        // ".." is matched before any prefix stripping, so the parent entry shows the resource text
        // parsed as HTML.
        label == ".." -> HtmlCompat.fromHtml(AppContext.get().getString(R.string.label_parent_folder_html), 0)
        else -> {
            val cleanLabel = RemoteSpace.stripSpacePrefix(label)
            val space = RemoteSpace.getSpaceForPath(label)
            // A path whose space has an empty name is shown unchanged.
            if (space.name.isEmpty()) label else cleanLabel
        }
    }
}
