/*
 * Room row for geocoding_cache, one per gridKey, so a second write for the same key replaces the
 * row through GeocodingCacheDao.upsert. The place-name fields and geocodingState are nullable, so
 * any of them can be absent in a stored row.
 */
package com.sysatra.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The defaultValue "0" on geocodingAttempts matches the DEFAULT 0 that MIGRATION_36_37 gives the
 * column.
 */
@Entity(tableName = "geocoding_cache")
data class GeocodingCacheEntity(
    @PrimaryKey
    @ColumnInfo(name = "gridKey")
    val gridKey: String,

    @ColumnInfo(name = "adminArea")
    val adminArea: String?,

    @ColumnInfo(name = "locality")
    val locality: String?,

    @ColumnInfo(name = "country")
    val country: String? = null,

    @ColumnInfo(name = "iso_country_code")
    val isoCountryCode: String? = null,

    @ColumnInfo(name = "display_name")
    val displayName: String? = null,

    @ColumnInfo(name = "geocoding_state")
    val geocodingState: String? = null,

    @ColumnInfo(name = "sub_administrative_area")
    val subAdministrativeArea: String? = null,

    @ColumnInfo(name = "geocoding_attempts", defaultValue = "0")
    val geocodingAttempts: Int = 0,
)
