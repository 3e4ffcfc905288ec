package com.sysatra.feature.socialpublish.memoir.ui

import com.sysatra.core.database.MemoirThumbProjection

/** One photo of the memoir selection or picker: its ref, its thumb row (if indexed) and when it was taken. */
data class MemoirGenerationPhotoItem(
    val ref: String,
    val thumb: MemoirThumbProjection?,
    val takenAtMillis: Long,
)
