/*
 * Shows one photo ref from items as a 72.dp editable draft thumbnail, called by index as
 * composable lazy-item content. The recognized flag comes from hasVLCache and the pending flag
 * from pendingVLRefs. Toggling, drag reordering through the shared reorderState, and removal are
 * handed to EditableDraftThumbnail, which here keeps its default corner radius.
 */
package com.sysatra.feature.socialpublish.ui

import android.net.Uri
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class PreviewAreaItemContent(
    private val items: List<*>,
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
        // A non-String element throws ClassCastException, and an out-of-range index throws
        // IndexOutOfBoundsException.
        val ref = items[index] as String
        EditableDraftThumbnail(
            ref = ref,
            modifier = Modifier.size(72.dp),
            imageUriForRef = imageUriForRef,
            isRecognized = hasVLCache(ref),
            isPending = ref in pendingVLRefs,
            onTogglePendingVL = onTogglePendingVL,
            reorderState = reorderState,
            onMoveOrderedRef = onMoveOrderedRef,
            onRemove = onRemovePhoto,
        )
    }
}
