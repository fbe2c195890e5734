/*
 * Holds the quickXorHash and sha1Hash strings of a file; either may be null.
 */
package com.cylenex.onedrive.model

import com.google.gson.annotations.SerializedName

class Hashes(
    @field:SerializedName("quickXorHash") val quickXorHash: String?,
    @field:SerializedName("sha1Hash") val sha1Hash: String?
)
