/*
 * Gson mapping for photo metadata, with camera strings, numeric exposure and lens values, and a
 * taken time.
 */
package com.cylenex.onedrive.model

import com.google.gson.annotations.SerializedName

import java.util.Date

class Photo {
    @SerializedName("cameraMake")
    private var CameraMake: String? = null

    @SerializedName("cameraModel")
    private var CameraModel: String? = null

    /**
     * Numerator and denominator are kept as two separate Doubles, for example 1 and 250 arrive as
     * 1.0 and 250.0, and nothing here combines them.
     */
    @SerializedName("exposureDenominator")
    private var ExposureDenominator: Double? = null

    @SerializedName("exposureNumerator")
    private var ExposureNumerator: Double? = null

    @SerializedName("focalLength")
    private var FocalLength: Double? = null

    @SerializedName("fNumber")
    private var FNumber: Double? = null

    /**
     * TakenDateTime is parsed by the Date adapter of the Gson instance that reads it, so the
     * accepted text format depends on that instance.
     */
    @SerializedName("takenDateTime")
    private var TakenDateTime: Date? = null
}
