/*
 * Merges photo bindings the user has confirmed into the selected persona's products and saves the
 * updated list back. The products are loaded fresh, and each binding becomes a photo built from
 * the snapshot's media records.
 */
package com.sysatra.feature.socialpublish.ui

import com.sysatra.feature.socialpublish.domain.ProductItemPhoto
import com.sysatra.feature.socialpublish.domain.ProductRecognitionPrefill
import com.sysatra.feature.socialpublish.domain.toLittleEndianBytes

import kotlin.text.toLongOrNull

/**
 * Apply recognition prefill after user confirmation and save the updated products.
 */
internal suspend fun applyProductRecognitionBackfillResult(
    model: SocialDraftEntryViewModel,
    snapshot: SocialDraftEntryUiState,
    bindings: List<ProductRecognitionPrefill.ConfirmedPhotoBinding>,
): ProductRecognitionPrefill.BackfillResult {
    val context = model.publishContextService.loadForDraft(snapshot.selectedPersonaId)
    val result = ProductRecognitionPrefill.applyingBackfill(
        confirmed = bindings,
        products = context.products,
        currentlySelected = snapshot.selectedProductNames,
        photoFactory = { binding -> binding.toItemPhoto(snapshot) },
    )
    model.publishContextService.saveForEditor(
        context.copy(products = result.products),
        snapshot.selectedPersonaId,
    )
    return result
}

private fun ProductRecognitionPrefill.ConfirmedPhotoBinding.toItemPhoto(
    state: SocialDraftEntryUiState,
): ProductItemPhoto? {
    // A binding yields no photo when its ref isn't a numeric media id or has no matching record in
    // the snapshot.
    val id = ref.toLongOrNull() ?: return null
    val record = state.records.firstOrNull { it.mediaId == id } ?: return null
    // The binding's own embedding, encoded little-endian, takes priority over
    // record.clipEmbedding. The model tag is set only when bytes exist.
    val bytes = embedding?.toLittleEndianBytes() ?: record.clipEmbedding
    return ProductItemPhoto(
        mediaId = id,
        uri = record.uri,
        embeddingBlob = bytes,
        embeddingModelRaw = bytes?.let { "cnclip_vitl_v1" },
    )
}
