/*
 * Renders one sync event as a row in a RecyclerView list, and lets the user open the event's local
 * file when the row is tappable. create inflates the item layout and pairs it with a shared color
 * set. bind chooses, from the numeric event type, which path to show, the colors, bold or normal
 * type, the title message and whether the row is clickable, then writes all of these into the
 * binding's views. A tap calls openFile, which finds a MIME type from the file extension and hands
 * a FileProvider content URI to another app through ACTION_VIEW; describeEventType and
 * formatTimestamp supply the label and time texts.
 */
package com.cylenex.autosync.syncevent

import android.content.Intent
import android.graphics.Typeface
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap

import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView

import com.cylenex.autosync.R
import com.cylenex.autosync.databinding.SyncEventItemBinding
import com.cylenex.autosync.sync.remote.RemoteAccount
import com.cylenex.autosync.util.AppContext
import com.squareup.phrase.Phrase
import com.cylenex.autosync.util.Utils
import com.cylenex.logging.L

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holders are reused for different events, so bind sets the clickable flag, background, typeface,
 * text colors and visibility for every non-null event.
 */
class SyncEventViewHolder(private val colors: SyncEventColors, private val binding: SyncEventItemBinding) : RecyclerView.ViewHolder(binding.root) {

    companion object {
        fun create(colors: SyncEventColors, parent: ViewGroup): SyncEventViewHolder {
            // attachToRoot is false because RecyclerView adds the row view to the parent itself.
            val binding = SyncEventItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return SyncEventViewHolder(colors, binding)
        }
    }

    /**
     * Returns silently, without opening anything, when no activity is found, localPath is null,
     * the file is unreadable or not a regular file, the name has no extension, or the MIME type is
     * unknown.
     */
    private fun openFile(syncEvent: SyncEvent, view: View) {
        val activity = Utils.findActivity(view) ?: return

        val localPath = syncEvent.localPath ?: return
        val localFile = File(localPath)
        if (!localFile.canRead() || !localFile.isFile) return

        val filename = localFile.name
        val pos = filename.lastIndexOf(".")
        // pos <= 0 rejects names with no dot and names whose only dot comes first, such as
        // ".nomedia" where pos is 0.
        if (pos <= 0) return
        if (pos == filename.length - 1) return  // No extension name
        // Everything after the last dot counts as the extension, so "report.final.pdf" looks up
        // "pdf".
        val extName = filename.substring(pos + 1).lowercase(Locale.getDefault())
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extName) ?: return // Can't determine the mime type

        val intent = Intent()
        intent.action = Intent.ACTION_VIEW

        // The authority must match a FileProvider entry whose configured paths cover localFile;
        // getUriForFile throws IllegalArgumentException otherwise, and this call sits outside the
        // try below.
        val authority = activity.packageName + ".fileprovider"
        val uri = FileProvider.getUriForFile(activity, authority, localFile)

        // The read grant lets the receiving app open the content URI without storage permission of
        // its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.setDataAndType(uri, type)
        // NO_HISTORY keeps the viewer activity off the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        // startActivity throws ActivityNotFoundException when no installed app handles the MIME
        // type; that case is only logged.
        try {
            activity.startActivity(intent)
        } catch (e: Exception) {
            L.error("Can't open this file {}", localFile.absolutePath, e)
        }
    }

    private fun formatFileSize(syncEvent: SyncEvent): String {
        return Utils.formatSize(syncEvent.fileSize)
    }

    /**
     * The timestamp is read as epoch milliseconds and shown in the device's default time zone;
     * Locale.US keeps the digits ASCII, and a new formatter is made per call because
     * SimpleDateFormat is not thread-safe.
     */
    private fun formatTimestamp(syncEvent: SyncEvent): String {
        val timestamp = Date(syncEvent.timestamp)
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(timestamp)
    }

    /**
     * Types 303 and 304 share one label, and 601 puts remoteAccountType (or "???") into the
     * template; any type not listed, such as 735 which bind does handle, gets the unknown label.
     */
    private fun describeEventType(syncEvent: SyncEvent): String {
        val context = AppContext.getContext()
        return when (syncEvent.type) {
            100 -> context.getString(R.string.sync_event_type_100)
            101 -> context.getString(R.string.sync_event_type_101)
            102 -> context.getString(R.string.sync_event_type_102)

            201 -> context.getString(R.string.sync_event_type_201)
            202 -> context.getString(R.string.sync_event_type_202)
            204 -> context.getString(R.string.sync_event_type_204)

            301 -> context.getString(R.string.sync_event_type_301)
            302 -> context.getString(R.string.sync_event_type_302)
            303 -> context.getString(R.string.sync_event_type_303_304)
            304 -> context.getString(R.string.sync_event_type_303_304)

            401 -> context.getString(R.string.sync_event_type_401)
            402 -> context.getString(R.string.sync_event_type_402)
            403 -> context.getString(R.string.sync_event_type_403)

            501 -> context.getString(R.string.sync_event_type_501)
            502 -> context.getString(R.string.sync_event_type_502)

            601 -> Phrase.from(context, R.string.sync_event_type_601_template).put("cloud_name", syncEvent.remoteAccountType ?: "???").format().toString()
            602 -> context.getString(R.string.sync_event_type_602)

            701 -> context.getString(R.string.sync_event_type_701)
            712 -> context.getString(R.string.sync_event_type_712)
            713 -> context.getString(R.string.sync_event_type_713)
            714 -> context.getString(R.string.sync_event_type_714)
            732 -> context.getString(R.string.sync_event_type_732)
            733 -> context.getString(R.string.sync_event_type_733)
            734 -> context.getString(R.string.sync_event_type_734)
            736 -> context.getString(R.string.sync_event_type_736)

            else -> context.getString(R.string.sync_event_type_unknown)
        }
    }

    /**
     * For null, the texts are reset and the title is shown. Colors and other visibility keep their last values.
     */
    fun bind(syncEvent: SyncEvent?) {
        if (syncEvent == null) {
            binding.detailText.text = null
            binding.timeText.text = null
            binding.messageText.text = null
            binding.titleText.setText(R.string.nothing_found)
            binding.titleText.visibility = View.VISIBLE
            return
        }

        // Defaults are bold text on the standard background; typeColor is a val, so every branch
        // below must assign it exactly once.
        val context = itemView.context
        var filename: String? = null
        var canClick = false
        var boldText = true
        var textColor = colors.textColor
        var bgColor = colors.backgroundColor
        val typeColor: Int
        var titleMessage: String? = syncEvent.message

        when (syncEvent.type) {
            101 -> {
                // The local path is preferred, and the remote path is used only when localPath is
                // null.
                filename = syncEvent.localPath ?: syncEvent.remotePath
                typeColor = colors.primaryTypeColor
                bgColor = colors.primaryBackgroundColor
            }

            102 -> {
                filename = syncEvent.localPath ?: syncEvent.remotePath
                typeColor = colors.secondaryTypeColor
                bgColor = colors.secondaryBackgroundColor
            }

            // This row is clickable even though it shows the remote path; openFile reads
            // localPath, so a tap opens nothing when localPath is null.
            501 -> {
                filename = syncEvent.remotePath
                typeColor = colors.clickableRemoteTypeColor
                canClick = true
            }

            502 -> {
                filename = syncEvent.remotePath
                typeColor = colors.secondaryTypeColor
                bgColor = colors.secondaryBackgroundColor
            }

            601 -> {
                filename = syncEvent.remotePath
                typeColor = colors.tertiaryTypeColor
            }

            602 -> {
                filename = syncEvent.localPath
                typeColor = colors.tertiaryTypeColor
            }

            701 -> {
                typeColor = colors.primaryTypeColor
                bgColor = colors.primaryBackgroundColor
            }

            // 401 and 402 get the same handling: local path, clickable-local color, tappable.
            401,
            402 -> {
                filename = syncEvent.localPath
                typeColor = colors.clickableLocalTypeColor
                canClick = true
            }

            403 -> {
                filename = syncEvent.localPath
                typeColor = colors.secondaryTypeColor
                bgColor = colors.secondaryBackgroundColor
            }

            // Of 712, 713 and 714, only 712 and 713 are clickable; each one replaces the event's
            // own message with a fixed string.
            712 -> {
                filename = syncEvent.localPath
                typeColor = colors.primaryTypeColor
                bgColor = colors.primaryBackgroundColor
                titleMessage = context.getString(R.string.sync_event_message_712_732)
                canClick = true
            }

            713 -> {
                filename = syncEvent.localPath
                typeColor = colors.primaryTypeColor
                bgColor = colors.primaryBackgroundColor
                titleMessage = context.getString(R.string.sync_event_message_713_733)
                canClick = true
            }

            714 -> {
                filename = syncEvent.localPath
                typeColor = colors.primaryTypeColor
                bgColor = colors.primaryBackgroundColor
                titleMessage = context.getString(R.string.sync_event_message_714_736)
            }

            732 -> {
                filename = syncEvent.remotePath
                typeColor = colors.primaryTypeColor
                bgColor = colors.primaryBackgroundColor
                titleMessage = context.getString(R.string.sync_event_message_712_732)
            }

            733 -> {
                filename = syncEvent.remotePath
                typeColor = colors.primaryTypeColor
                bgColor = colors.primaryBackgroundColor
                titleMessage = context.getString(R.string.sync_event_message_713_733)
            }

            734 -> {
                filename = syncEvent.remotePath
                typeColor = colors.primaryTypeColor
                bgColor = colors.primaryBackgroundColor
                // Unlike the other 7xx cases, 734 keeps the event's own message and uses the fixed
                // string only when that message is null.
                titleMessage = titleMessage ?: context.getString(R.string.sync_event_message_734)
            }

            735 -> {
                filename = syncEvent.remotePath
                typeColor = colors.primaryTypeColor
                bgColor = colors.primaryBackgroundColor
                titleMessage = context.getString(R.string.sync_event_message_735)
            }

            736 -> {
                filename = syncEvent.remotePath
                typeColor = colors.primaryTypeColor
                bgColor = colors.primaryBackgroundColor
                titleMessage = context.getString(R.string.sync_event_message_714_736)
            }

            else -> {
                filename = syncEvent.localPath ?: syncEvent.remotePath
                textColor = colors.otherTextColor
                typeColor = colors.otherTypeColor
                bgColor = colors.otherBackgroundColor
                boldText = false
            }
        }

        // The listener from an earlier bind is never removed; setting the flag on every bind is
        // what stops a reused row from reacting after its event changes.
        itemView.isClickable = canClick
        if (canClick) {
            itemView.setOnClickListener { view: View -> this.openFile(syncEvent, view) }
        }

        // Clickable items on the default background get the theme's selectable background
        if (canClick && bgColor == colors.backgroundColor) {
            // With resolveRefs true, resourceId holds the theme's selectable drawable; for example
            // a 501 row keeps the default background and so gets it, while a 712 row has the
            // primary color and stays flat.
            val typedValue = TypedValue()
            itemView.context.theme.resolveAttribute(androidx.appcompat.R.attr.selectableItemBackground, typedValue, true)
            binding.rootLayout.setBackgroundResource(typedValue.resourceId)
        } else {
            binding.rootLayout.setBackgroundColor(bgColor)
        }

        binding.detailText.setTextColor(typeColor)
        binding.detailText.setTypeface(Typeface.defaultFromStyle(if (boldText) Typeface.BOLD else Typeface.NORMAL))
        binding.detailText.text = describeEventType(syncEvent)

        binding.timeText.setTextColor(textColor)
        binding.timeText.text = formatTimestamp(syncEvent)

        var titleText: String? = null
        // The account prefix is added only when more than one remote account exists and both name
        // and id are present; name "Work" with id "7" gives "Work 7".
        if (RemoteAccount.countAccounts() > 1 && syncEvent.remoteAccountName != null && syncEvent.remoteAccountId != null) {
            titleText = syncEvent.remoteAccountName.toString() + " " + syncEvent.remoteAccountId
            // With no message, the prefix alone becomes the title only if a path is shown; with
            // neither message nor path the title stays hidden.
            if (titleMessage == null) {
                if (filename != null) {
                    titleMessage = titleText
                }
            } else {
                // trimIndent strips the shared indentation and the blank first and last lines,
                // leaving the prefix on one line and the message on the next.
                titleMessage = """
                    $titleText
                    $titleMessage
                    """.trimIndent()
            }
        }
        if (titleMessage != null) {
            binding.titleText.visibility = View.VISIBLE
            binding.titleText.text = titleMessage
            binding.titleText.setTextColor(textColor)
        } else {
            binding.titleText.visibility = View.GONE
        }

        if (filename != null) {
            var messageText = filename
            // The size is added only when positive, as the text from Utils.formatSize in
            // parentheses after the path.
            if (syncEvent.fileSize > 0) {
                messageText += String.format(" (%s)", formatFileSize(syncEvent))
            }
            binding.messageText.text = messageText
            binding.messageText.setTextColor(textColor)
            binding.messageText.visibility = View.VISIBLE
        } else {
            binding.messageText.visibility = View.GONE
        }

        // Applies the pending binding work now rather than on the next frame, so the row is
        // measured with its new content.
        binding.executePendingBindings()
    }
}
