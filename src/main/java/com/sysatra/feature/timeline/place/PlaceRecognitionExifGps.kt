/*
 * Writes or erases the GPS location in an image's EXIF metadata and saves each change at once.
 * Both operations can throw IOException from the save.
 */
package com.sysatra.feature.timeline.place

import androidx.exifinterface.media.ExifInterface

import java.io.IOException

internal object PlaceRecognitionExifGps {
    private val GPS_TAGS = listOf(
        ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
        ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
        ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
        ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP,
        ExifInterface.TAG_GPS_PROCESSING_METHOD
    )

    @Throws(IOException::class)
    fun write(exif: ExifInterface, latitude: Double, longitude: Double) {
        exif.setLatLong(latitude, longitude)
        exif.saveAttributes()
    }

    @Throws(IOException::class)
    fun clear(exif: ExifInterface) {
        // Setting each tag to null removes it, clearing altitude, timestamps and processing method
        // as well as coordinates.
        for (tag in GPS_TAGS) exif.setAttribute(tag, null)
        exif.saveAttributes()
    }
}
