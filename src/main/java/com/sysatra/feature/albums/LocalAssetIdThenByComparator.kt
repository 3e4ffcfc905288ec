/*
 * Wraps another row comparator and breaks its ties by ascending localAssetId, so rows that the
 * wrapped order treats as equal still get a fixed order.
 */
package com.sysatra.feature.albums

import com.sysatra.core.datastore.AlbumMembershipLocalRow

internal class LocalAssetIdThenByComparator(
    private val thenBy: Comparator<AlbumMembershipLocalRow?>,
) : Comparator<AlbumMembershipLocalRow?> {
    override fun compare(a: AlbumMembershipLocalRow?, b: AlbumMembershipLocalRow?): Int {
        val byPrimary = thenBy.compare(a, b)
        // The non-null assertions below are reached only when the wrapped comparator reports a
        // tie.
        if (byPrimary != 0) return byPrimary
        return compareValues(
            a!!.localAssetId,
            b!!.localAssetId,
        )
    }
}
