/*
 * Orders wishlist covers by their position field.
 */
package com.sysatra.feature.wishlist

import com.sysatra.core.model.WishlistCoverDto

private class WishlistCoverPositionComparator : Comparator<WishlistCoverDto> {
    /**
     * Returns a negative result when a comes earlier; for example, positions 1 and 3 give a
     * negative.
     */
    override fun compare(a: WishlistCoverDto, b: WishlistCoverDto): Int =
        compareValues(a.position, b.position)
}
