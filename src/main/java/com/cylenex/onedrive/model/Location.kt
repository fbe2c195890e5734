/*
 * Gson target for a position, holding altitude, latitude and longitude, each left null when its
 * key is missing.
 */
package com.cylenex.onedrive.model

import com.google.gson.annotations.SerializedName

class Location {
    @SerializedName("altitude")
    private var Altitude: Double? = null

    @SerializedName("latitude")
    private var Latitude: Double? = null

    @SerializedName("longitude")
    private var Longitude: Double? = null
}
