/*
 * Pairs the MIME type of a file with its content hashes; both may be null.
 */
package com.cylenex.onedrive.model

import com.google.gson.annotations.SerializedName

class File(
    @field:SerializedName("hashes") val hashes: Hashes?,
    @field:SerializedName("mimeType") val MimeType: String?
)
