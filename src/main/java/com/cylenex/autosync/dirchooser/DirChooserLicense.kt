package com.cylenex.autosync.dirchooser

import com.cylenex.autosync.util.SystemInfo

/**
 * What the licence allows to choose as a remote folder: shared folders, album and device roots
 * and the account's root folder "/" need the premium version.
 */
class DirChooserLicense {
    fun canSyncSpecialFolders(): Boolean = SystemInfo.instance().isPremium()

    fun canSyncRootFolder(): Boolean = SystemInfo.instance().isPremium()
}
