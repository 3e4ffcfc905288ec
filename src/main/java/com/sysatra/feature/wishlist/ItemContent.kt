/*
 * Renders one row of a reorderable list as the lambda a lazy list calls per index, wiring grab,
 * drag and release gestures to state that all rows share. A grab marks this row as dragged. Each
 * drag step adds to the offset, lets crossRows derive a new offset and order, scrolls the list
 * near its edges, and writes both back. Release animates the offset to zero, then clears the drag.
 */
package com.sysatra.feature.wishlist

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import com.sysatra.feature.wishlist.domain.WishlistBoundPlace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The state holders are shared by every row, so dragId marks one dragged row at a time, dragDy
 * holds its vertical offset in pixels, and settleJob holds its pending release animation.
 */
class ItemContent(
    private val items: List<String>,
    private val ordinals: Map<String, Int>,
    private val names: Map<String, String>,
    private val saving: Boolean,
    private val ordered: MutableState<List<String>>,
    private val listState: LazyListState,
    private val coroutineScope: CoroutineScope,
    private val dragId: MutableState<String?>,
    private val dragDy: MutableFloatState,
    private val settleJob: MutableState<Job?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]

        val dragged = dragId.value == item
        val ordinal = ordinals[item]
        // Fall back to the raw id until names resolve.
        val label = names[item] ?: item

        val idx = index
        val first = idx == 0
        val last = idx == ordered.value.lastIndex
        // Rows that aren't dragged draw at offset zero.
        val lift = if (dragged) dragDy.floatValue else 0f

        OrderRow(
            ordinal = ordinal,
            label = label,
            first = first,
            last = last,
            lifted = dragged,
            liftDp = lift,
            enabled = !saving,
            onGrab = remember(item) {
                {
                    // A release animation still running from an earlier drag is cancelled first,
                    // or it would keep writing dragDy and could clear dragId after this grab.
                    settleJob.value?.cancel()
                    dragId.value = item
                    dragDy.floatValue = 0f
                }
            },
            onDrag = remember(ordered, item, listState) {
                { deltaPx: Float, dxPx: Float ->
                    val newDy = dragDy.floatValue + deltaPx
                    // crossRows yields the adjusted offset and the resulting id order for the
                    // pending offset, and its result feeds the auto-scroll below.
                    var moved = crossRows(
                        id = item,
                        pendingDy = newDy,
                        crossDx = dxPx,
                        ids = ordered.value,
                    )

                    // Edge auto-scroll: near a viewport edge, scroll the list and
                    // carry the scrolled distance into the drag offset.
                    val info = listState.layoutInfo
                    val me = info.visibleItemsInfo.firstOrNull { it.key == item }
                    if (me != null) {
                        val top = me.offset + moved.offset
                        val bottom = top + me.size
                        val band = 72f
                        val ease = 0.45f
                        // Example: with viewportStartOffset 0 and top 40, 40 - 72 = -32, and times
                        // 0.45 gives -14.4, scrolling the list up. Inside both bands nothing
                        // scrolls.
                        val autoDelta = when {
                            top < info.viewportStartOffset + band ->
                                (top - (info.viewportStartOffset + band)) * ease

                            bottom > info.viewportEndOffset - band ->
                                (bottom - (info.viewportEndOffset - band)) * ease

                            else -> 0f
                        }
                        if (autoDelta != 0f) {
                            // dispatchRawDelta returns the distance actually scrolled, which may
                            // be less at the list's ends. Only that amount is added to the offset,
                            // so the row stays under the pointer.
                            val consumed = listState.dispatchRawDelta(autoDelta)
                            moved = crossRows(
                                id = item,
                                pendingDy = moved.offset + consumed,
                                crossDx = dxPx,
                                ids = moved.ids,
                            )
                        }
                    }
                    dragDy.floatValue = moved.offset
                    // The order is written only when it differs, avoiding a state write on every
                    // drag event.
                    if (moved.ids != ordered.value) ordered.value = moved.ids
                }
            },
            onSettle = remember(item, coroutineScope) {
                {
                    // The offset at release is captured so the animation starts where the row was
                    // let go.
                    val from = dragDy.floatValue
                    settleJob.value = coroutineScope.launch {
                        animate(
                            initialValue = from,
                            targetValue = 0f,
                            animationSpec = tween(durationMillis = 180),
                        ) { value, _ -> dragDy.floatValue = value }
                        // Clear the drag state only if this row is still the dragged one.
                        if (dragId.value == item) {
                            dragId.value = null
                            dragDy.floatValue = 0f
                        }
                    }
                }
            },
            modifier = with(scope) {
                // The dragged row gets no placement animation so it follows the pointer exactly,
                // while other rows spring into their new slots as the order changes.
                Modifier.animateItem(
                    fadeInSpec = null,
                    placementSpec = if (dragged) null else spring(
                        stiffness = 1500f,
                        visibilityThreshold = IntOffset(1, 1),
                    ),
                    fadeOutSpec = null,
                )
            },
        )
    }
}
