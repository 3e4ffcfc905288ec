/*
 * Loads the selected persona's publish context and gathers stored CLIP embeddings for the
 * snapshot's ordered photos. It returns the per-photo product matches paired with the persona's
 * full product list.
 */
package com.sysatra.feature.socialpublish.ui

import com.sysatra.feature.socialpublish.domain.ProductItem
import com.sysatra.feature.socialpublish.domain.ProductRecognitionPrefill
import com.sysatra.feature.socialpublish.domain.toFloatArrayOrNull

internal suspend fun runProductRecognitionResults(model: SocialDraftEntryViewModel, snapshot: SocialDraftEntryUiState): Pair<List<ProductRecognitionPrefill.PhotoMatchResult>, List<ProductItem>> {
    val profile = model.publishContextService.loadForDraft(snapshot.selectedPersonaId)
    // Refs that aren't numeric, have no record, or whose embedding won't convert get no entry, so
    // only some refs may carry embeddings.
    val embeddings = snapshot.orderedRefs.mapNotNull { refId ->
        val mediaId = refId.toLongOrNull() ?: return@mapNotNull null
        // If several records share a media id, the first one in the list is used.
        val record = snapshot.records.firstOrNull { it.mediaId == mediaId }
        val embedding = record?.clipEmbedding.toFloatArrayOrNull() ?: return@mapNotNull null
        refId to embedding
    }.toMap()
    return ProductRecognitionPrefill.matchesPerPhoto(snapshot.orderedRefs, profile.products, embeddings) to profile.products
}
