/*
 * Holds the child count of a folder, which is null when the JSON omits it.
 */
package com.cylenex.onedrive.model

import com.google.gson.annotations.SerializedName

class Folder(@field:SerializedName("childCount") val ChildCount: Int?)
