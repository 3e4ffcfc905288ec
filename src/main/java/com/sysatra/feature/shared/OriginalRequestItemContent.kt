/*
 * Draws one lazy-list row for an original request by reading the item at the given index, looking
 * up its thumbnails and save progress by request id, then drawing the card and a divider. Approve
 * and reject only write the item or its id into shared mutable state for the caller to act on,
 * while cancel, save and retry pass the request id to callbacks.
 */
package com.sysatra.feature.shared

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.OriginalRequestDto

/**
 * Lazy list row for one original request: the request card followed by a divider.
 */
internal class OriginalRequestItemContent(
    private val items: List<Any?>,
    private val tab: InboxTab,
    private val saveProgress: Map<String, OriginalDownloadProgressStore.RequestSaveProgress>,
    private val onCancelSent: (String) -> Unit,
    private val onSaveSentToPhotos: (String) -> Unit,
    private val onRetryUpload: (String) -> Unit,
    private val thumbUris: State<Map<String, List<String>>>,
    private val partialApproveRequest: MutableState<OriginalRequestDto?>,
    private val rejectTargetId: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * Being a composable function type lets an instance serve directly as a lazy list's item
     * content.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if the entry at this index is not an OriginalRequestDto.
        @Suppress("UNCHECKED_CAST")
        val item = items[index] as OriginalRequestDto
        // Reading the state here re-composes the row when thumbnails change; a missing id yields
        // no thumbnails.
        val thumbs = thumbUris.value[item.requestId] ?: emptyList()
        // Null when this request has no save progress entry.
        val saveStatus = saveProgress[item.requestId]
        InboxRequestCard(
            item = item,
            tab = tab,
            thumbUris = thumbs,
            saveStatus = saveStatus,
            onApprove = { partialApproveRequest.value = item },
            onReject = { rejectTargetId.value = item.requestId },
            onCancelSent = { onCancelSent(item.requestId) },
            onSaveToPhotos = { onSaveSentToPhotos(item.requestId) },
            onRetryUpload = { onRetryUpload(item.requestId) },
        )
        HorizontalDivider(color = SysaTraColors.border.copy(alpha = 0.45f))
    }
}
