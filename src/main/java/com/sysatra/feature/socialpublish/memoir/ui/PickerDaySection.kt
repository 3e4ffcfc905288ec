/*
 * One keyed, titled group of picker photos for a day.
 */
package com.sysatra.feature.socialpublish.memoir.ui

internal data class PickerDaySection(
    val key: String,
    val title: String,
    val photos: List<MemoirGenerationPhotoItem>,
)
