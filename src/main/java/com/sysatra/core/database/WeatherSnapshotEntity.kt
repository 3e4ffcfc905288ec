/*
 * Defines the weather_snapshots Room table: one weather reading per string id, tied to a geohash6
 * cell and an hour start in UTC milliseconds.
 */
package com.sysatra.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Measurement columns are nullable, so a row can exist without values while fetchStateRaw,
 * lastError and nextRetryAtMillis track fetching; schemaVersion defaults to 1.
 */
@Entity(tableName = "weather_snapshots")
data class WeatherSnapshotEntity(
    @PrimaryKey val id: String,
    val geohash6: String,
    @ColumnInfo(name = "hour_start_utc_millis") val hourStartUtcMillis: Long,
    val latitude: Double,
    val longitude: Double,
    @ColumnInfo(name = "temperature_c") val temperatureC: Double? = null,
    @ColumnInfo(name = "weather_code") val weatherCode: Int? = null,
    @ColumnInfo(name = "precipitation_mm") val precipitationMm: Double? = null,
    @ColumnInfo(name = "source_raw") val sourceRaw: String,
    @ColumnInfo(name = "schema_version") val schemaVersion: Int = 1,
    @ColumnInfo(name = "fetched_at_millis") val fetchedAtMillis: Long,
    @ColumnInfo(name = "fetch_state_raw") val fetchStateRaw: String,
    @ColumnInfo(name = "last_error") val lastError: String? = null,
    @ColumnInfo(name = "next_retry_at_millis") val nextRetryAtMillis: Long? = null,
)
