/*
 * Gson mapping for an invitation, holding an email, a redeemer string and a sign-in flag.
 */
package com.cylenex.onedrive.model

import com.google.gson.annotations.SerializedName

class SharingInvitation {
    @SerializedName("email")
    private var Email: String? = null

    @SerializedName("redeemedBy")
    private var RedeemedBy: String? = null

    /**
     * Boolean? keeps a missing signInRequired key apart from an explicit false.
     */
    @SerializedName("signInRequired")
    private var SignInRequired: Boolean? = null
}
