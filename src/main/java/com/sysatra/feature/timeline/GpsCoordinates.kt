package com.sysatra.feature.timeline

/** A GPS fix in decimal degrees, as read from a photo's EXIF or a video's location tag. */
data class GpsCoordinates(
    val latitude: Double,
    val longitude: Double,
)
