package com.sysatra.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Stored place-recognition result and user review state for one media item.
 * [imageSha256] is the image fingerprint; [payloadJson] is the encoded result.
 */
@Entity(tableName = "place_recognition_records")
data class PlaceRecognitionEntity(
    @PrimaryKey val mediaId: Long,
    @ColumnInfo(name = "image_sha256") val imageSha256: String,
    val recognized: Boolean,
    @ColumnInfo(name = "payload_json") val payloadJson: String,
    @ColumnInfo(name = "updated_at_millis") val updatedAtMillis: Long,
    @ColumnInfo(name = "user_country") val userCountry: String? = null,
    @ColumnInfo(name = "user_province") val userProvince: String? = null,
    @ColumnInfo(name = "user_city") val userCity: String? = null,
    @ColumnInfo(name = "user_note") val userNote: String? = null,
    @ColumnInfo(name = "dismissed_candidate_keys") val dismissedCandidateKeys: String? = null,
    @ColumnInfo(name = "written_latitude") val writtenLatitude: Double? = null,
    @ColumnInfo(name = "written_longitude") val writtenLongitude: Double? = null,
    @ColumnInfo(name = "previous_latitude") val previousLatitude: Double? = null,
    @ColumnInfo(name = "previous_longitude") val previousLongitude: Double? = null
)
