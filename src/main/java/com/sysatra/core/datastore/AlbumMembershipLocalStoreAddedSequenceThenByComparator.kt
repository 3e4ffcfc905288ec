/*
 * Wraps another row comparator and breaks its ties by ascending localAssetId, so rows that are
 * equal under primary still get a fixed order.
 */
package com.sysatra.core.datastore

import kotlin.comparisons.compareValues

class AlbumMembershipLocalStoreAddedSequenceThenByComparator<T>(private val primary: Comparator<AlbumMembershipLocalRow?>) : Comparator<AlbumMembershipLocalRow?> {
    override fun compare(left: AlbumMembershipLocalRow?, right: AlbumMembershipLocalRow?): Int {
        val compare = primary.compare(left, right);
        // localAssetId is read only when primary returns 0; e.g. two rows that both have
        // addedSequence 5 are ordered by their ids.
        return if (compare != 0) compare else compareValues(a = left!!.localAssetId, b = right!!.localAssetId)
    }
}
