/*
 * Orders album membership rows by ascending addedSequence; both rows must be non-null, or the `!!`
 * throws.
 */
package com.sysatra.core.datastore

import kotlin.comparisons.compareValues

class AlbumMembershipLocalStoreAddedSequenceComparator<T> : Comparator<AlbumMembershipLocalRow?> {
    override fun compare(left: AlbumMembershipLocalRow?, right: AlbumMembershipLocalRow?): Int {
        return compareValues(a = left!!.addedSequence, b = right!!.addedSequence)
    }
}
