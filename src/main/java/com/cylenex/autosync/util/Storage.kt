/*
 * Presents one storage volume to the UI. It takes path, name, uuid, mount state and access intent
 * from a StorageInfo and adds whether the volume is primary. The mount flag is written through to
 * that StorageInfo, so every holder of the same object sees the change.
 */
package com.cylenex.autosync.util

import android.content.Intent
import com.cylenex.autosync.R

class Storage(
    private val primary: Boolean,
    private val removable: Boolean,
    val state: String,
    private val storageInfo: StorageInfo
) {
    val path: String?
        get() = storageInfo.path

    val name: String
        get() = storageInfo.name

    val displayName: CharSequence
        get() {
            if (primary) return AppContext.context.getString(R.string.storage_internal)

            // A non-primary volume is named by its own name, then its uuid, then a generic label.
            // For example, the 14-character uuid 1234-5678-90AB shows as 123...0AB, while
            // 1234-5678 (9 characters) is shown whole.
            var storageName: String = storageInfo.name
            if (storageName.isEmpty()) {
                val uuid = this.uuid
                if (!uuid.isNullOrEmpty()) {
                    // Shorten long ids to their first and last three characters
                    if (uuid.length > 9) {
                        val start = uuid.substring(0, 3)
                        val end = uuid.substring(uuid.length - 3)
                        return "$start...$end"
                    }
                    return uuid
                }
            }

            if (storageName.isEmpty()) storageName = AppContext.context.getString(R.string.storage_generic)
            return storageName
        }

    val uuid: String?
        get() = storageInfo.getUuid()

    val isPrimary: Boolean
        get() = primary

    val iconResId: Int
        get() {
            // The primary volume always uses its own icon; other volumes show a mounted or
            // unmounted icon according to the current flag.
            if (primary) return R.drawable.ic_storage_primary
            return if (storageInfo.mounted) R.drawable.ic_storage_removable else R.drawable.ic_storage_unmounted
        }

    fun createAccessIntent(): Intent? {
        return storageInfo.createOpenDocumentIntent()
    }

    var isMounted: Boolean
        get() = storageInfo.mounted
        set(value) {
            storageInfo.mounted = value
        }

    override fun toString(): String {
        val path = this.path ?: return "null"

        // Drops the first character, so /storage/ABCD becomes storage/ABCD.
        val baseName = path.substring(1)
        return baseName ?: "null"
    }
}
