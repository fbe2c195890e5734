package com.cylenex.autosync.dirchooser

import com.cylenex.autosync.util.SystemInfo

/**
 * What the licence allows to choose as a remote folder: shared folders, album and device roots
 * need the premium version, the account's root folder "/" needs an upgraded version.
 */
class DirChooserLicense {
    fun canSyncSpecialFolders(): Boolean = SystemInfo.instance().isPremiumVersion()

    fun canSyncRootFolder(): Boolean = SystemInfo.instance().isUpgraded()
}
