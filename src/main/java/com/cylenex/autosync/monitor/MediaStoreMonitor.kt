/*
 * Registers one ContentObserver for external video, image and audio media, including descendant
 * URIs. Each change URI is mapped back to a file path through the MediaStore DATA column. When
 * FolderPair.canUploadFile accepts that path, the path is marked changed and autosync is
 * rescheduled, as the local folder observers do. The observer is built with a null Handler, so
 * callbacks arrive on a binder thread. A failed registration is only logged, and the observer is
 * still returned.
 */
package com.cylenex.autosync.monitor

import android.content.Context
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import com.cylenex.autosync.sync.FolderPair
import com.cylenex.autosync.sync.SyncScheduler
import com.cylenex.autosync.sync.SyncState
import com.cylenex.autosync.util.DocFile
import com.cylenex.logging.L
import java.util.regex.Pattern

object MediaStoreMonitor {
    /**
     * Group 1 is the media table and group 2 the numeric row id; the trailing .* allows extra path
     * segments or a query.
     */
    private val mediaUriPattern = Pattern.compile("content://media/external/(images|video|audio)/media/(\\d+).*")

    fun registerObserver(context: Context): ContentObserver {
        val observer: ContentObserver = MyObserver(context)
        val cr = context.contentResolver
        // All three registrations share one try block, so if one throws, the ones after it are
        // skipped.
        try {
            cr.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, observer)
            cr.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer)
            cr.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, observer)
        } catch (e: Exception) {
            L.error("Can't register MediaStore observer, unexpected exception", e)
        }
        return observer
    }

    fun unregisterObserver(context: Context, observer: ContentObserver?) {
        val cr = context.contentResolver
        // The observer must be non-null; LocalFsMonitor checks this before calling.
        cr.unregisterContentObserver(observer!!)
    }

    private class MyObserver(private val context: Context) : ContentObserver(null) {
        /**
         * Returns the DATA value of the first row, or null when the query yields no cursor or no
         * rows. The cursor is closed in finally even if reading fails.
         */
        private fun queryDataPath(context: Context, uri: Uri?, selection: String?, selectionArgs: Array<String>?): String? {
            // retrieve data path for URI with selection and selectionArgs
            val projection = arrayOf(MediaStore.MediaColumns.DATA)
            val cr = context.contentResolver
            var idx = -1
            var path: String? = null
            var c: Cursor? = null
            try {
                c = cr.query(uri!!, projection, selection, selectionArgs, null)
                if (c != null && c.moveToFirst()) {
                    idx = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)
                    path = c.getString(idx)
                }
            } finally {
                c?.close()
            }
            return path
        }

        fun getPathFromUri(context: Context, uri: Uri?): String? {
            // all relevant URIs look like content://media/external/video/media/584
            // where the last number is the _ID within the MediaStore database
            val uristr = uri.toString()
            val m = mediaUriPattern.matcher(uristr)
            if (!m.matches()) return null // pattern not matched

            // if pattern matched, get used table and number
            val tableStr = m.group(1)
            val id = m.group(2)!!

            // determine table to be queried
            var table: Uri? = null
            if ("images" == tableStr) {
                table = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            } else if ("video" == tableStr) {
                table = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            } else if ("audio" == tableStr) {
                table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            }

            // query DATA path for specified _ID within MediaStore database
            return queryDataPath(context, table, "_id=?", arrayOf(id))
        }

        /**
         * This form carries no URI, so no path can be resolved from it.
         */
        override fun onChange(selfChange: Boolean) {}

        override fun onChange(selfChange: Boolean, uri: Uri?) {
            // URIs without a numeric id, such as the collection URIs themselves, fail the pattern
            // and are ignored.
            val path = getPathFromUri(context, uri) ?: return
            L.debug("MediaStoreMonitor.onChange: uri={}, path={}", uri.toString(), path)
            if (FolderPair.canUploadFile(DocFile(path))) {
                val syncState = SyncState.instance
                syncState.markPathChanged(path)
                SyncScheduler.updateAutosyncScheduleAsync()
            }
        }
    }
}
