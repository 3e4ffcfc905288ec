/*
 * Orders membership rows by descending addedSequence by swapping the operands; e.g. sequences 3
 * and 7 put 7 first.
 */
package com.sysatra.core.datastore

import kotlin.comparisons.compareValues

class AlbumMembershipLocalStoreMemberAddedSequenceDescendingComparator<T> : Comparator<AlbumMembershipLocalRow?> {
    override fun compare(left: AlbumMembershipLocalRow?, right: AlbumMembershipLocalRow?): Int {
        return compareValues(a = right!!.addedSequence, b = left!!.addedSequence)
    }
}
