/*
 * Orders memoir photo items from earliest to latest takenAtMillis; items with equal times compare
 * as 0, so a stable sort keeps their input order.
 */
package com.sysatra.feature.socialpublish.ui

import com.sysatra.feature.socialpublish.memoir.ui.MemoirGenerationPhotoItem

import java.util.Comparator

import kotlin.comparisons.compareValues

class MemoirPhotoTakenAtComparator : Comparator<MemoirGenerationPhotoItem> {
    override fun compare(a: MemoirGenerationPhotoItem, b: MemoirGenerationPhotoItem): Int =
        compareValues(a.takenAtMillis, b.takenAtMillis)
}
