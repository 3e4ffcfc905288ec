/*
 * Turns a free-text address query into at most five coordinates using the platform geocoder on the
 * IO dispatcher. It returns an empty list whenever lookup is impossible or throws.
 */
package com.sysatra.feature.timeline.place

import android.location.Geocoder
import android.content.Context

import dagger.hilt.android.qualifiers.ApplicationContext

import java.util.Locale

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class PlaceAddressGeocoder @Inject constructor(
    @ApplicationContext private val context: Context
) {
    @Suppress("DEPRECATION")
    suspend fun geocode(query: String): List<PlaceCoordinate> = withContext(Dispatchers.IO) {
        val trimmed = query.trim()
        // Blank queries and devices without a geocoder backend return at once with no results.
        if (trimmed.isEmpty() || !Geocoder.isPresent()) return@withContext emptyList()
        val addresses = runCatching {
            Geocoder(context, Locale.getDefault()).getFromLocationName(trimmed, 5).orEmpty()
        }.getOrElse { emptyList() }
        // Addresses missing either coordinate are dropped, so the list can be shorter than the
        // number of matches.
        addresses.mapNotNull { address ->
            if (!address.hasLatitude() || !address.hasLongitude()) null
            else PlaceCoordinate(address.latitude, address.longitude)
        }
    }
}
