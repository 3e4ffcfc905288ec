/*
 * Looks up the province for a coordinate with the Android platform Geocoder, running the blocking
 * lookup on the IO dispatcher under a time limit; a missing geocoder, a thrown exception, an empty
 * result or a timeout all give null.
 */
package com.sysatra.app.services

import android.content.Context
import android.location.Geocoder
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class PlatformReverseGeocoder @Inject constructor(
    @ApplicationContext private val context: Context,
) : ReverseGeocoder {
    override suspend fun adminArea(latitude: Double, longitude: Double): String? {
        if (!Geocoder.isPresent()) return null
        // If the lookup has not finished after 3,000 ms, the await is dropped and null is
        // returned.
        return withTimeoutOrNull(PLATFORM_GEOCODE_TIMEOUT_MS) {
            CoroutineScope(Dispatchers.IO).async {
                runCatching {
                    // Requests at most one address, with the Chinese locale, and reads only that
                    // address's adminArea.
                    @Suppress("DEPRECATION")
                    Geocoder(context, Locale.CHINA)
                        .getFromLocation(latitude, longitude, 1)
                        ?.firstOrNull()
                        ?.adminArea
                }.getOrNull()
            }.await()
        }
    }

    private companion object {
        const val PLATFORM_GEOCODE_TIMEOUT_MS = 3_000L
    }
}
