package com.sysatra.feature.shared

object EventAlbumAutoCollectPreviewNaming {
    /**
     * The list title wins over the snapshot title. If both are blank, the result is empty.
     */
    fun title(listTitle: String?, snapshotTitle: String?): String =
        nonempty(listTitle)
            ?: nonempty(snapshotTitle)
            ?: ""

    // Trimmed text, or null when nothing is left after trimming.
    private fun nonempty(raw: String?): String? =
        raw?.trim()?.takeIf { it.isNotEmpty() }
}
