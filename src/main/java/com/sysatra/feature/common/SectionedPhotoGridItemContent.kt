package com.sysatra.feature.common

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Dp

/**
 * Content for every cell of the sectioned grid. Each item reached by index must be a
 * PhotoGridCellData, or the cast below throws. All click and hero callbacks are bound to the
 * cell's photo here, so PhotoGridCell never sees the list.
 */
internal class SectionedPhotoGridItemContent(
    private val items: List<Any?>,
    private val selectedIds: Set<Long>,
    private val onPhotoLongClick: ((PhotoGridCellData) -> Unit)?,
    private val onSelectionBadgeClick: ((PhotoGridCellData) -> Unit)?,
    private val contextMenuItemsForPhoto: ((PhotoGridCellData) -> List<*>?)?,
    private val onHeroOriginReady: ((PhotoGridCellData, PhotoGridHeroOrigin) -> Unit)?,
    private val dragSelection: PhotoGridDragSelectionConfig?,
    private val sceneMergeConfig: PhotoGridSceneMergeConfig?,
    private val dragRemoveConfig: PhotoGridDragRemoveConfig?,
    private val onPhotoClick: (PhotoGridCellData) -> Unit,
    private val cornerRadius: Dp,
    private val isSelectionMode: Boolean,
    private val sceneMergeState: MutableState<PhotoGridSceneMergeState>,
    private val sceneMergeReleasingSourceId: MutableState<Long?>,
    private val dragRemoveDraggingId: MutableState<Long?>,
    private val cellFrames: SnapshotStateMap<Long, Rect>,
    private val suppressNextClick: MutableState<Boolean>,
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C464@19670L22:LazyGridDsl.kt#7791vq")
        // Bits the caller left unknown are filled in by comparing scope and index with the
        // previous pass. For example, changed = 0x80 with both unchanged gives 0x80 or 0x2 or 0x10
        // = 0x92, which allows the skip below.
        var dirty = changed
        if (changed and 0x6 == 0) {
            dirty = changed or (if (composer.changed(scope)) 0x4 else 0x2)
        }
        if (changed and 0x30 == 0) {
            dirty = dirty or (if (composer.changed(index)) 0x20 else 0x10)
        }
        // Nothing changed for this cell: reuse the previous composition.
        if (dirty and 0x93 == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) traceEventStart(699646206, dirty, -1, "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:464)")
            // Throws if the item at this index is not a photo.
            val photo = items[index] as PhotoGridCellData
            composer.startReplaceGroup(-1733793235)
            sourceInformation(composer, "C*372@15720L269,361@15049L2179:SectionedPhotoGrid.kt#ssad6w")
            val isSelected = selectedIds.contains(photo.id)
            val isDropTarget = sceneMergeState.value.dropTargetId == photo.id
            // A cell counts as dragging while it is the scene-merge source, a source still being
            // released, or the drag-remove item.
            val isDragging = sceneMergeState.value.draggingId == photo.id ||
                sceneMergeReleasingSourceId.value == photo.id ||
                dragRemoveDraggingId.value == photo.id
            // Each optional handler gets its own group whether it is present or not. Switching it
            // between null and non-null then leaves the remembered values after it in place.
            val longClickCallback: (() -> Unit)?
            if (onPhotoLongClick == null) {
                composer.startReplaceGroup(-1732868011)
                composer.endReplaceGroup()
                longClickCallback = null
            } else {
                composer.startReplaceGroup(-1732868010)
                sourceInformation(composer, "*380@16092L18")
                val handler = onPhotoLongClick
                sourceInformationMarkerStart(composer, -644420614, "CC(remember):SectionedPhotoGrid.kt#9igjgp")
                // The bound callback is rebuilt only when the handler or the photo instance
                // changes. Otherwise the cell keeps receiving the same lambda.
                val invalid = composer.changed(handler) or composer.changedInstance(photo)
                var remembered: Any? = composer.rememberedValue()
                if (invalid || remembered == Composer.Empty) {
                    val value = PhotoClickCallback(handler, photo)
                    composer.updateRememberedValue(value)
                    remembered = value
                }
                @Suppress("UNCHECKED_CAST")
                longClickCallback = remembered as () -> Unit
                sourceInformationMarkerEnd(composer)
                composer.endReplaceGroup()
            }
            val badgeClickCallback: (() -> Unit)?
            if (onSelectionBadgeClick == null) {
                composer.startReplaceGroup(-1732707307)
                composer.endReplaceGroup()
                badgeClickCallback = null
            } else {
                composer.startReplaceGroup(-1732707306)
                sourceInformation(composer, "*383@16254L18")
                val handler = onSelectionBadgeClick
                sourceInformationMarkerStart(composer, -1408049248, "CC(remember):SectionedPhotoGrid.kt#9igjgp")
                val invalid = composer.changed(handler) or composer.changedInstance(photo)
                var remembered: Any? = composer.rememberedValue()
                if (invalid || remembered == Composer.Empty) {
                    val value = PhotoSelectionBadgeClickCallback(handler, photo)
                    composer.updateRememberedValue(value)
                    remembered = value
                }
                @Suppress("UNCHECKED_CAST")
                badgeClickCallback = remembered as () -> Unit
                sourceInformationMarkerEnd(composer)
                composer.endReplaceGroup()
            }
            // Menu items are computed on every pass and are not remembered.
            val contextMenuItems = contextMenuItemsForPhoto?.invoke(photo)
            val heroOriginCallback: ((PhotoGridHeroOrigin) -> Unit)?
            if (onHeroOriginReady == null) {
                composer.startReplaceGroup(-1732470653)
                composer.endReplaceGroup()
                heroOriginCallback = null
            } else {
                composer.startReplaceGroup(-1732470652)
                sourceInformation(composer, "*387@16492L36")
                val handler = onHeroOriginReady
                sourceInformationMarkerStart(composer, -2064212181, "CC(remember):SectionedPhotoGrid.kt#9igjgp")
                val invalid = composer.changed(handler) or composer.changedInstance(photo)
                var remembered: Any? = composer.rememberedValue()
                if (invalid || remembered == Composer.Empty) {
                    val value = PhotoHeroOriginCallback(handler, photo)
                    composer.updateRememberedValue(value)
                    remembered = value
                }
                @Suppress("UNCHECKED_CAST")
                heroOriginCallback = remembered as (PhotoGridHeroOrigin) -> Unit
                sourceInformationMarkerEnd(composer)
                composer.endReplaceGroup()
            }
            // Cell frames are only tracked when some drag gesture can use them.
            val onFrameChanged = if (dragSelection == null && sceneMergeConfig == null && dragRemoveConfig == null) {
                composer.startReplaceGroup(-1731779693)
                composer.endReplaceGroup()
                null
            } else {
                composer.startReplaceGroup(-1732119050)
                sourceInformation(composer, "394@16824L289")
                sourceInformationMarkerStart(composer, 82673428, "CC(remember):SectionedPhotoGrid.kt#9igjgp")
                var remembered: Any? = composer.rememberedValue()
                // Remembered without keys, so the first instance is kept for as long as this slot
                // lives.
                if (remembered == Composer.Empty) {
                    val value = CellFrameCallback(cellFrames)
                    composer.updateRememberedValue(value)
                    remembered = value
                }
                @Suppress("UNCHECKED_CAST")
                val frameCallback = remembered as (Long, Rect?) -> Unit
                sourceInformationMarkerEnd(composer)
                composer.endReplaceGroup()
                frameCallback
            }
            sourceInformationMarkerStart(composer, 82638080, "CC(remember):SectionedPhotoGrid.kt#9igjgp")
            // suppressNextClick is not a key because the callback reads its value only when
            // invoked.
            val invalidClick = composer.changed(onPhotoClick) or composer.changedInstance(photo)
            var rememberedClick: Any? = composer.rememberedValue()
            if (invalidClick || rememberedClick == Composer.Empty) {
                val value = PhotoLongPressClickCallback(onPhotoClick, photo, suppressNextClick)
                composer.updateRememberedValue(value)
                rememberedClick = value
            }
            @Suppress("UNCHECKED_CAST")
            val clickCallback = rememberedClick as () -> Unit
            sourceInformationMarkerEnd(composer)
            PhotoGridCell(
                photo = photo,
                onClick = clickCallback,
                cornerRadius = cornerRadius,
                isSelectionMode = isSelectionMode,
                isSelected = isSelected,
                isDropTarget = isDropTarget,
                isDragging = isDragging,
                onLongClick = longClickCallback,
                sceneMergeConfig = sceneMergeConfig,
                dragRemoveConfig = dragRemoveConfig,
                contextMenuItems = contextMenuItems,
                onHeroOriginReady = heroOriginCallback,
                onFrameChanged = onFrameChanged,
                onSelectionBadgeClick = badgeClickCallback,
                composer = composer,
                changed = 0,
                changed1 = 0,
            )
            // Closes the group opened before the photo was read. It must stay paired with that
            // start.
            composer.endReplaceGroup()
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
