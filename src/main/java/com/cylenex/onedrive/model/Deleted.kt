/*
 * Wraps the deleted-state string that Gson reads from JSON; the state may be null.
 */
package com.cylenex.onedrive.model

import com.google.gson.annotations.SerializedName

class Deleted(@field:SerializedName("state") val State: String?)
