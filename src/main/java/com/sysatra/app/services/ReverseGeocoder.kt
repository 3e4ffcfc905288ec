package com.sysatra.app.services

/**
 * Reverse-geocoding abstraction layer.
 *
 * Implementations resolve a coordinate to its administrative area (province). The chained
 * implementation tries platform geocoding first and falls back to AMap.
 */
interface ReverseGeocoder {
    /** Returns the province/municipality/Special Administrative Region; `null` on failure. */
    suspend fun adminArea(latitude: Double, longitude: Double): String?
}
