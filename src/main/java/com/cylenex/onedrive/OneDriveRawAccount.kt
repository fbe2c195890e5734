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
    val userId: String?   get() = userInfo.Id
    val userName: String? get() = userInfo.DisplayName
    /**
     * Falls back to userPrincipalName when mail is null.
     */
    val email: String?    get() = userInfo.Mail ?: userInfo.UserPrincipalName
    val quotaTotal: Long? get() = driveInfo.Quota?.total
    val quotaUsed: Long?  get() = driveInfo.Quota?.used
    /**
     * True only when driveType is exactly "business"; a null driveType gives false.
     */
    val isBusiness: Boolean get() = TextUtils.equals(driveInfo.DriveType, "business")
}
