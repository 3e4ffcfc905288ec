/*
 * Sorts album membership rows newest-added first by comparing addedSequence in reverse order, and
 * a null row fails its non-null assertion.
 */
package com.sysatra.feature.albums

import com.sysatra.core.datastore.AlbumMembershipLocalRow

internal class AddedSequenceDescendingComparator : Comparator<AlbumMembershipLocalRow?> {
    override fun compare(o1: AlbumMembershipLocalRow?, o2: AlbumMembershipLocalRow?): Int {
        return compareValues(o2!!.addedSequence, o1!!.addedSequence)
    }
}
