/*
 * Wraps a visit row or an unlocated day behind one id and sort key, so both can share one timeline
 * list.
 */
package com.sysatra.feature.wishlist.domain

/**
 * 时序页的一行：一个停留行，或一个无定位日。
 */
sealed interface WishlistFootprintSourceRow {
    val id: String
    val orderMillis: Long

    data class Visit(val row: WishlistFootprintVisitRow) : WishlistFootprintSourceRow {
        override val id: String get() = row.id
        override val orderMillis: Long get() = row.orderMillis
    }

    data class Unlocated(val day: WishlistFootprintUnlocatedDay) : WishlistFootprintSourceRow {
        override val id: String get() = day.id
        /**
         * An unlocated day sorts by its day start.
         */
        override val orderMillis: Long get() = day.dayStartMillis
    }
}
