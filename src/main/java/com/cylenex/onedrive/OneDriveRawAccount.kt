package com.cylenex.onedrive

import android.text.TextUtils
import com.cylenex.onedrive.model.Drive
import com.cylenex.onedrive.model.User

/**
 * Raw OneDrive account info.
 * Holds the MSAL account ID plus user and drive data.
 */
class OneDriveRawAccount(
    val msalAccountId: String,
    private val userInfo: User,
    private val driveInfo: Drive
) {
    val userId: String?   get() = userInfo.displayName
    /**
     * Falls back to userPrincipalName when mail is null.
     */
    val userName: String? get() = userInfo.mail ?: userInfo.userPrincipalName
    val email: String?    get() = userInfo.id
    val quotaTotal: Long? get() = driveInfo.quota?.total
    val quotaUsed: Long?  get() = driveInfo.quota?.used
    /**
     * True only when driveType is exactly "business"; a null driveType gives false.
     */
    val isBusiness: Boolean get() = TextUtils.equals(driveInfo.driveType, "business")
}
