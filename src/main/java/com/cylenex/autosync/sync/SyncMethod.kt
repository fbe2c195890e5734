package com.cylenex.autosync.sync

import android.content.Context
import com.cylenex.autosync.R
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * How a folder pair is synced. [code] is the number stored in the folder-pair JSON (the codes of
 * the older int-based pairs, so stored pairs keep their method).
 */
enum class SyncMethod(val code: Int) {
    TWO_WAY(0),
    UPLOAD_ONLY(10),
    UPLOAD_THEN_DELETE(11),
    UPLOAD_MIRROR(12),
    DOWNLOAD_ONLY(20),
    DOWNLOAD_THEN_DELETE(21),
    DOWNLOAD_MIRROR(22);

    /** True when local files are copied to the remote folder. */
    fun includesUpload(): Boolean =
        this == TWO_WAY || this == UPLOAD_ONLY || this == UPLOAD_THEN_DELETE || this == UPLOAD_MIRROR

    /** True when remote files are copied to the local folder. */
    fun includesDownload(): Boolean =
        this == TWO_WAY || this == DOWNLOAD_ONLY || this == DOWNLOAD_THEN_DELETE || this == DOWNLOAD_MIRROR

    fun canUpload(): Boolean = includesUpload()

    /** Local changes are uploaded right away only by methods that upload. */
    fun supportsInstantUpload(): Boolean = includesUpload()

    /**
     * Writes the method as its int code; reads an int code (or, failing that, an enum name).
     */
    class SyncMethodTypeAdapter : TypeAdapter<SyncMethod>() {
        override fun write(out: JsonWriter, value: SyncMethod?) {
            if (value == null) {
                out.nullValue()
            } else {
                out.value(value.code.toLong())
            }
        }

        override fun read(reader: JsonReader): SyncMethod? {
            return when (reader.peek()) {
                JsonToken.NULL -> {
                    reader.nextNull()
                    null
                }
                JsonToken.STRING -> {
                    val s = reader.nextString()
                    s.toIntOrNull()?.let { fromCode(it) } ?: values().firstOrNull { it.name == s } ?: TWO_WAY
                }
                else -> fromCode(reader.nextInt())
            }
        }
    }

    companion object {
        /** Order of the methods in R.array.displaySyncMethods. */
        private val WRITABLE = arrayOf(
            TWO_WAY, UPLOAD_ONLY, UPLOAD_MIRROR, UPLOAD_THEN_DELETE,
            DOWNLOAD_ONLY, DOWNLOAD_MIRROR, DOWNLOAD_THEN_DELETE
        )

        /** Order of the methods in R.array.displaySyncMethodsForUnwriteableFolder. */
        private val UNWRITABLE = arrayOf(UPLOAD_ONLY, UPLOAD_MIRROR, UPLOAD_THEN_DELETE)

        @JvmStatic
        fun fromCode(code: Int): SyncMethod = values().firstOrNull { it.code == code } ?: TWO_WAY

        /** The spinner position of [method]; 0 when the list does not hold it. */
        @JvmStatic
        fun toPosition(method: SyncMethod?, writable: Boolean): Int {
            val index = (if (writable) WRITABLE else UNWRITABLE).indexOf(method)
            return if (index < 0) 0 else index
        }

        /** The method at spinner position [position]. */
        @JvmStatic
        fun fromPosition(position: Int, writable: Boolean): SyncMethod {
            val list = if (writable) WRITABLE else UNWRITABLE
            return if (position in list.indices) list[position] else list[0]
        }

        @JvmStatic
        fun getLabel(context: Context, method: SyncMethod): String {
            val labels = context.resources.getStringArray(R.array.displaySyncMethods)
            return labels[toPosition(method, true)]
        }
    }
}
