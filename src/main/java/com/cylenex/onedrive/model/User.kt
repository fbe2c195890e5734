/*
 * Gson mapping for a user, holding id, display name, principal name and mail.
 */
package com.cylenex.onedrive.model

import com.google.gson.annotations.SerializedName

/**
 * All four parameters have defaults, giving a no-argument constructor, and the data class bases
 * equals, hashCode and copy on all four.
 */
data class User(
    @SerializedName("id")
    var Id: String? = null,
    @SerializedName("displayName")
    var DisplayName: String? = null,
    @SerializedName("userPrincipalName")
    var UserPrincipalName: String? = null,
    @SerializedName("mail")
    var Mail: String? = null
)
