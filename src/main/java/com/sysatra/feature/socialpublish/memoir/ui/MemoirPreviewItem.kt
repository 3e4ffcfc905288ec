package com.sysatra.feature.socialpublish.memoir.ui

import com.sysatra.core.database.MemoirThumbProjection
import com.sysatra.feature.socialpublish.memoir.domain.TimelineRefMedia

/** A referenced entry with its thumbnail and media, each absent when not resolved. */
data class MemoirPreviewItem(
    val ref: String,
    val thumb: MemoirThumbProjection?,
    val media: TimelineRefMedia?,
)
