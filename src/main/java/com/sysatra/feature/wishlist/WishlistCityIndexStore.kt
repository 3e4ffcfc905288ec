/*
 * Loads the bundled city roster asset once, on first access, through WishlistCityIndex.parse. A
 * read or parse failure gives an empty index, and the synchronized lazy makes concurrent first
 * reads share a single load.
 */
package com.sysatra.feature.wishlist

import android.content.Context
import com.sysatra.feature.wishlist.domain.WishlistCityIndex
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class WishlistCityIndexStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    val index: WishlistCityIndex by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        runCatching {
            context.assets.open("CityRoster.json").bufferedReader().use { WishlistCityIndex.parse(it.readText()) }
        }.getOrDefault(WishlistCityIndex(emptyList()))
    }
}
