package com.sysatra.app.services

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Platform geocoding first, then the AMap fallback when the platform yields no data.
 */
@Singleton
class ChainedReverseGeocoder @Inject constructor(
    private val platform: PlatformReverseGeocoder,
    private val amap: AmapReverseGeocoder,
) : ReverseGeocoder {
    /**
     * Only a null platform result, including failure, reaches AMap; an empty string is returned
     * unchanged.
     */
    override suspend fun adminArea(latitude: Double, longitude: Double): String? =
        platform.adminArea(latitude, longitude)
            ?: amap.adminArea(latitude, longitude)
}
