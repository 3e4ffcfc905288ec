package com.sysatra.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Weather readings are nullable, so a row can hold fetch state, error and retry time without data.
 */
@Entity(tableName = "weather_snapshots")
data class WeatherSnapshotEntity(
    @PrimaryKey val id: String,
    val geohash6: String,
    val hourStartUtcMillis: Long,
    val latitude: Double,
    val longitude: Double,
    val temperatureC: Double? = null,
    val weatherCode: Int? = null,
    val precipitationMm: Double? = null,
    val sourceRaw: String,
    val schemaVersion: Int = 1,
    val fetchedAtMillis: Long,
    val fetchStateRaw: String,
    val lastError: String? = null,
    val nextRetryAtMillis: Long? = null,
)
