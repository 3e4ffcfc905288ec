/*
 * Holds the preview state. Selection is stored as media IDs and matched against items each time it
 * is read.
 */
package com.sysatra.feature.albums

/**
 * View-layer UI model for the pre-create recommendation preview.
 */
data class RecommendationPreviewUi(
    val recommendation: AIAlbumRecommendation,
    val items: List<RecommendationPreviewItem>,
    val selectedMediaIds: Set<Long>,
    val clusterTotal: Int,
    val previewMediaId: Long? = null,
    val isCreating: Boolean = false,
) {
    val selectedItems: List<RecommendationPreviewItem>
        get() = items.filter { it.mediaId in selectedMediaIds }
    /**
     * Empty items give false. Otherwise counts are compared, so 3 selected IDs with 3 items gives
     * true.
     */
    val allSelected: Boolean
        get() = items.isNotEmpty() && selectedMediaIds.size == items.size
}
