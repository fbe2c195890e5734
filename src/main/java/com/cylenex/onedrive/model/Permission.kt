/*
 * Gson mapping for a permission record that nests IdentitySet, ItemReference, SharingInvitation
 * and SharingLink objects, each filled by the same reflective rules.
 */
package com.cylenex.onedrive.model

import com.google.gson.annotations.SerializedName

class Permission {
    @SerializedName("grantedTo")
    private var GrantedTo: IdentitySet? = null

    @SerializedName("id")
    private var Id: String? = null

    @SerializedName("inheritedFrom")
    private var InheritedFrom: ItemReference? = null

    @SerializedName("invitation")
    private var Invitation: SharingInvitation? = null

    @SerializedName("link")
    private var Link: SharingLink? = null

    /**
     * Roles stays null, not empty, when the roles key is absent; an empty JSON array gives an
     * empty list.
     */
    @SerializedName("roles")
    private var Roles: List<String>? = null
}
