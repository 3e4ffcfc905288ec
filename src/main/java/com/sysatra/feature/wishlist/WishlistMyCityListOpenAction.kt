/*
 * Zero-argument action that, when invoked, passes the captured city's cityId to onOpen.
 */
package com.sysatra.feature.wishlist

import com.sysatra.core.model.MyCitySummaryDto

internal class WishlistMyCityListOpenAction(private val onOpen: (String) -> Unit, private val city: MyCitySummaryDto) : () -> Unit {
    override fun invoke() {
        onOpen(city.cityId)
    }
}
