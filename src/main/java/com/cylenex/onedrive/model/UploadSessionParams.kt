/*
 * Request body wrapper that places an UploadSessionDescriptor under the item key.
 */
package com.cylenex.onedrive.model

import com.google.gson.annotations.SerializedName

class UploadSessionParams {
    /**
     * With default Gson settings a null item is left out of the serialized JSON.
     */
    @SerializedName("item")
    var item: UploadSessionDescriptor? = null
}
