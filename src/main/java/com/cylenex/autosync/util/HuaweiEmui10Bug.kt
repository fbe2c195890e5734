/*
 * Creates a binary file in a document tree. When createFile returns null, it queries the parent's
 * children for an entry with exactly that display name and returns a single-document handle for
 * it. Null means neither path produced a file.
 */
package com.cylenex.autosync.util

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import com.cylenex.logging.L

object HuaweiEmui10Bug {
    fun createDocumentFile(
        parent: DocumentFile,
        filename: String,
    ): DocumentFile? {
        val child: DocumentFile? = parent.createFile("application/octet-stream", filename)
        if (child != null) return child
        L.debug("Potential Huawei EMUI 10 bug, try to workaround...")

        // Look the file up among the parent's children by display name
        val context: Context = AppContext.context
        val cr: ContentResolver = context.contentResolver

        @Suppress("NAME_SHADOWING") val parent: Uri = parent.uri

        // The query filters by display name, and the name is compared again exactly. Column 0 is
        // the document id and column 1 the name, following the projection order.
        try {
            val c: Cursor? =
                cr.query(
                    DocumentsContract.buildChildDocumentsUriUsingTree(
                        parent,
                        DocumentsContract.getDocumentId(parent),
                    ),
                    arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME),
                    "${DocumentsContract.Document.COLUMN_DISPLAY_NAME} = ?",
                    arrayOf(filename),
                    null,
                )
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        val strFileDisplayName: String? = c.getString(1)
                        if (strFileDisplayName == filename) {
                            val docId: String = c.getString(0)
                            val uri: Uri = DocumentsContract.buildDocumentUriUsingTree(parent, docId)
                            c.close()
                            // The first match is returned. It is a single-document DocumentFile,
                            // not a tree one, so it can't list or create children.
                            return DocumentFile.fromSingleUri(context, uri)
                        }
                    } while (c.moveToNext())
                }
                c.close()
            }
        } catch (e: Throwable) {
            // Any failure during the query is logged at debug level and yields null.
            L.debug("Unexpected exception", e)
        }
        return null
    }
}
