/*
 * Holds the audio metadata of an item as Gson reads it from JSON; each key maps to a nullable
 * property, so a key missing from the payload leaves that property null.
 */
package com.cylenex.onedrive.model

import com.google.gson.annotations.SerializedName

/**
 * The property names differ in case from the JSON keys, and only the SerializedName on each field
 * links the two, so renaming a property keeps the mapping.
 */
class Audio(
    @field:SerializedName("album") val Album: String?,
    @field:SerializedName("albumArtist") val AlbumArtist: String?,
    @field:SerializedName("artist") val Artist: String?,
    @field:SerializedName("bitrate") val Bitrate: Long?,
    @field:SerializedName("composers") val Composers: String?,
    @field:SerializedName("copyright") val Copyright: String?,
    @field:SerializedName("disc") val Disc: Int?,
    @field:SerializedName("discCount") val DiscCount: Int?,
    @field:SerializedName("duration") val Duration: Long?,
    @field:SerializedName("genre") val Genre: String?,
    @field:SerializedName("hasDrm") val HasDrm: Boolean?,
    @field:SerializedName("isVariableBitrate") val IsVariableBitrate: Boolean?,
    @field:SerializedName("title") val Title: String?,
    @field:SerializedName("track") val Track: Long?,
    @field:SerializedName("trackCount") val TrackCount: Long?,
    @field:SerializedName("year") val Year: Long?
)
