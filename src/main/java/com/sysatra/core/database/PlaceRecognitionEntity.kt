package com.sysatra.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Stored place-recognition result and user review state for one media item.
 * [imageSha256] is the image fingerprint; [payloadJson] is the encoded result.
 */
@Entity(tableName = "place_recognition")
data class PlaceRecognitionEntity(
    @PrimaryKey val mediaId: Long,
    val imageSha256: String,
    val recognized: Boolean,
    val payloadJson: String,
    val updatedAtMillis: Long,
    val userCountry: String? = null,
    val userProvince: String? = null,
    val userCity: String? = null,
    val userNote: String? = null,
    val dismissedCandidateKeys: String? = null,
    val writtenLatitude: Double? = null,
    val writtenLongitude: Double? = null,
    val previousLatitude: Double? = null,
    val previousLongitude: Double? = null
)
