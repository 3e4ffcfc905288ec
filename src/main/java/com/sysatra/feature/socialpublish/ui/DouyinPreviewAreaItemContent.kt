/*
 * Shows one photo ref from items as an editable draft thumbnail. It is called by index as a
 * composable lazy-item content function. The recognized flag comes from hasVLCache and the pending
 * flag from membership in pendingVLRefs. Drawing, toggling, drag reordering through the shared
 * reorderState, and removal are handed to EditableDraftThumbnail, using the thumbnail modifier
 * passed in and an 8.dp corner radius.
 */
package com.sysatra.feature.socialpublish.ui

import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class DouyinPreviewAreaItemContent(
    private val items: List<*>,
    private val douyinThumbModifier: Modifier,
    private val imageUriForRef: (String) -> Uri?,
    private val vlCacheRevision: Int,
    private val hasVLCache: (String) -> Boolean,
    private val pendingVLRefs: Set<String>,
    private val onTogglePendingVL: (String) -> Unit,
    private val reorderState: DraftPhotoReorderState,
    private val onMoveOrderedRef: (String, String) -> Unit,
    private val onRemovePhoto: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // items is an untyped list, so a non-String element throws ClassCastException here. An
        // index outside items throws IndexOutOfBoundsException.
        val ref = items[index] as String
        EditableDraftThumbnail(
            ref = ref,
            modifier = douyinThumbModifier,
            imageUriForRef = imageUriForRef,
            isRecognized = hasVLCache(ref),
            isPending = ref in pendingVLRefs,
            onTogglePendingVL = onTogglePendingVL,
            reorderState = reorderState,
            onMoveOrderedRef = onMoveOrderedRef,
            cornerRadius = 8.dp,
            onRemove = onRemovePhoto,
        )
    }
}
