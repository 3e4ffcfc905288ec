/*
 * Wraps another row comparator and breaks its ties by ascending localAssetId, so rows that are
 * equal under primary are still ordered deterministically.
 */
package com.sysatra.core.datastore

import kotlin.comparisons.compareValues

class AlbumMembershipLocalStoreMemberThenByComparator<T>(private val primary: Comparator<AlbumMembershipLocalRow?>) : Comparator<AlbumMembershipLocalRow?> {
    override fun compare(left: AlbumMembershipLocalRow?, right: AlbumMembershipLocalRow?): Int {
        val compare = primary.compare(left, right);
        // The fallback runs only on a tie; both rows must be non-null here, or the `!!` throws.
        return if (compare != 0) compare else compareValues(a = left!!.localAssetId, b = right!!.localAssetId)
    }
}
