/*
 * Adapts a city index into a plain function from a lat/lng key to region names, usable wherever
 * such a lambda is expected.
 */
package com.sysatra.feature.wishlist

import com.sysatra.feature.wishlist.domain.WishlistCityIndex

/**
 * 委托 [WishlistCityIndex.regionNames] 的函数对象，签名为 `(String) -> Set<String>`。
 */
internal class WishlistFromFootprintRegionNames(private val cityIndex: WishlistCityIndex) :
    (String) -> Set<String> {
    override fun invoke(latLngKey: String): Set<String> = cityIndex.regionNames(latLngKey)
}
