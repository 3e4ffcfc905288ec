package com.sysatra.feature.albums

/** Maps local asset ids to grid-cell ids; non-numeric ids get a negative, hash-based id. */
object AlbumAddPhotosDragSelectionKeys {
    /**
     * Masked hash puts text ids in -2147483648..-1, apart from non-negative numeric ids.
     */
    fun toGridId(localAssetId: String): Long =
        localAssetId.toLongOrNull() ?: (-1L - (localAssetId.hashCode().toLong() and Int.MAX_VALUE.toLong()))

    fun selectedGridIds(selectedLocalAssetIds: Set<String>): Set<Long> =
        selectedLocalAssetIds.mapTo(linkedSetOf()) { toGridId(it) }
}
