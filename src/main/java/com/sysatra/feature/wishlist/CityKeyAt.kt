/*
 * Turns a per-entry key function into an index lookup over items, throwing on out-of-range
 * indexes.
 */
package com.sysatra.feature.wishlist

import com.sysatra.feature.wishlist.domain.WishlistCityEntry

class CityKeyAt(
    private val key: (WishlistCityEntry) -> Any,
    private val items: List<WishlistCityEntry>,
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any = key.invoke(items[index])
}
