package com.sysatra.app.services

import javax.inject.Inject
import javax.inject.Singleton

/**
 * AMap fallback. The default implementation performs no network request and returns `null`.
 */
@Singleton
class AmapReverseGeocoder @Inject constructor() : ReverseGeocoder {
    /**
     * Always null, so the chained lookup yields null whenever the platform does.
     */
    override suspend fun adminArea(latitude: Double, longitude: Double): String? = null
}
