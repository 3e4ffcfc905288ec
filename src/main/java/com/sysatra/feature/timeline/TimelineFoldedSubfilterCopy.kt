/*
 * Maps each folded subfilter to the string resource for its title; since the when has no else
 * branch, adding a subfilter fails to compile until it gets a title here.
 */
package com.sysatra.feature.timeline

import androidx.annotation.StringRes

/**
 * String-resource binding for [TimelineFoldedSubfilter].
 */
object TimelineFoldedSubfilterCopy {
    @StringRes
    fun titleRes(subfilter: TimelineFoldedSubfilter): Int = when (subfilter) {
        TimelineFoldedSubfilter.All -> R.string.timeline_folded_subfilter_all
        TimelineFoldedSubfilter.Screenshots -> R.string.timeline_folded_subfilter_screenshots
        TimelineFoldedSubfilter.DocumentsAndIds -> R.string.timeline_folded_subfilter_documents
        TimelineFoldedSubfilter.Receipts -> R.string.timeline_folded_subfilter_receipts
        TimelineFoldedSubfilter.Other -> R.string.timeline_folded_subfilter_other
    }
}
