/*
 * Orders photo refs by capture time, earliest first.
 */
package com.sysatra.feature.socialpublish.ui

import com.sysatra.core.database.LocalAssetEntity

internal class SortPhotosByTimeComparator(
    private val recordByRef: Map<String, LocalAssetEntity>,
) : Comparator<String> {
    override fun compare(refA: String, refB: String): Int {
        // A ref with no record or date counts as Long.MAX_VALUE, so it sorts last, e.g. 5 comes
        // before a missing one, and two missing refs tie.
        val a = recordByRef[refA]?.dateTakenMillis ?: Long.MAX_VALUE
        val b = recordByRef[refB]?.dateTakenMillis ?: Long.MAX_VALUE
        return a.compareTo(b)
    }
}
