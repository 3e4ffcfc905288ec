/*
 * Defines a Room row in the geocoding_clusters table: a cluster keyed by a string id, its center
 * point, and the state, counters and results of geocoding it.
 */
package com.sysatra.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Counters default to zero both in Kotlin and in the column schema, and namesJson defaults to an
 * empty JSON object, so a new row needs only id, center and state.
 */
@Entity(tableName = "geocoding_clusters")
data class GeocodingClusterEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "center_latitude") val centerLatitude: Double,
    @ColumnInfo(name = "center_longitude") val centerLongitude: Double,
    @ColumnInfo(name = "geocoding_state") val geocodingState: String,
    @ColumnInfo(name = "geocoding_attempts", defaultValue = "0") val geocodingAttempts: Int = 0,
    @ColumnInfo(name = "manual_attempts", defaultValue = "0") val manualAttempts: Int = 0,
    @ColumnInfo(name = "geocoding_version", defaultValue = "0") val geocodingVersion: Int = 0,
    @ColumnInfo(name = "iso_country_code") val isoCountryCode: String? = null,
    @ColumnInfo(name = "names_json") val namesJson: String = "{}",
    @ColumnInfo(name = "geocoded_at_millis") val geocodedAtMillis: Long? = null
)
