package com.sysatra.feature.wishlist

import com.sysatra.feature.timeline.NearbyDeviceLocationClient
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * Hilt entry point exposing the device-location client and the city-QID export store.
 */
@InstallIn(SingletonComponent::class)
@EntryPoint
internal interface WishlistLocationEntryPoint {
    /**
     * Resolved from the SingletonComponent graph for callers outside constructor injection.
     */
    fun locationClient(): NearbyDeviceLocationClient
    fun cityExportStore(): WishlistCityExportStore
}
