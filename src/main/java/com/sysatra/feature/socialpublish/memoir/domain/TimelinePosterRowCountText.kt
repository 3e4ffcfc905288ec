package com.sysatra.feature.socialpublish.memoir.domain

// Row meta count line: rows with videos use the split text; photo-only rows show a single count; empty rows show none.
object TimelinePosterRowCountText {
    fun text(
        photoCount: Int,
        videoCount: Int,
        photoOnly: (Int) -> String,
        split: (Int, Int) -> String
    ): String? = when {
        // Any video selects the split text, even with zero photos, e.g. split(0, 3).
        videoCount > 0 -> split(photoCount, videoCount)
        // Counts that are both zero or below give null, so no count line is shown.
        photoCount > 0 -> photoOnly(photoCount)
        else -> null
    }
}
