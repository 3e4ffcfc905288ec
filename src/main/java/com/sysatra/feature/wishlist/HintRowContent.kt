/*
 * Draws one search-hint row at a given index, in lazy-list item-content shape. It shows the hint
 * title with a fixed action label from string resources as the subtitle. The class holds a broad
 * set of search state: query, the search and nearby tickets, loading flags, result lists, and the
 * device and anchor points. It holds that state only to hand it, with coroutineScope and
 * viewModel, to the remembered HintSelectAction. Like the other rows, it is disabled while
 * isAdding reports true for adding.
 */
package com.sysatra.feature.wishlist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import com.sysatra.feature.wishlist.domain.WishlistAddPlaceCandidate
import com.sysatra.feature.wishlist.domain.WishlistPlaceSearchHint
import kotlinx.coroutines.CoroutineScope

class HintRowContent(
    private val items: List<WishlistPlaceSearchHint>,
    private val coroutineScope: CoroutineScope,
    private val viewModel: WishlistDetailViewModel,
    private val unknown: String,
    private val adding: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val hasUserChosen: MutableState<Boolean>,
    private val anchor: MutableState<GeoPoint?>,
    private val searchTicket: MutableIntState,
    private val searching: MutableState<Boolean>,
    private val hasSearched: MutableState<Boolean>,
    private val candidates: MutableState<List<WishlistAddPlaceCandidate>>,
    private val hints: MutableState<List<WishlistPlaceSearchHint>>,
    private val device: MutableState<GeoPoint?>,
    private val errorMessage: MutableState<String?>,
    private val nearby: MutableState<List<WishlistPlaceSearchHint>>,
    private val nearbyTicket: MutableIntState,
    private val nearbyLoading: MutableState<Boolean>,
    private val nearbyUnavailable: MutableState<Boolean>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Flags come from the caller when set; otherwise itemScope and index are compared here,
        // adding 4 or 2 and 32 or 16 for changed or unchanged.
        var dirty = changed
        if (changed and 6 == 0) {
            dirty = dirty or (if (composer.changed(itemScope)) 4 else 2)
        }
        if (changed and 48 == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The row is skipped only when both arguments read as unchanged and the composer is
        // skipping; skipToGroupEnd then keeps the old output.
        if (dirty and 147 != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            val hint = items[index]
            composer.startReplaceGroup(-1847928349)
            sourceInformation(composer, "C*528@26182L58,530@26323L229,526@26076L476:WishlistAddPlaceSheet.kt#q1p04i")
            val title = hint.title
            // Every hint row shows this same label; stringResource reads resources through the
            // composer, so it has to run inside composition.
            val subtitle = stringResource(R.string.wishlist_add_national_road_action, composer, 0)
            val enabled = !isAdding(adding)
            sourceInformationMarkerStart(composer, -59602935, "CC(remember):WishlistAddPlaceSheet.kt#9igjgp")
            // The click handler is rebuilt only when one of its captured inputs changes.
            val invalid = composer.changed(hint) or composer.changedInstance(coroutineScope) or
                // Only hint, coroutineScope, viewModel and unknown decide a rebuild. The
                // non-short-circuit or keeps all four comparisons running on every pass, so the
                // composer's recorded values stay in step.
                composer.changedInstance(viewModel) or composer.changed(unknown)
            var remembered = composer.rememberedValue()
            // HintSelectAction takes eighteen arguments in the order shown; it is built on first
            // composition and again after any change found above.
            if (invalid || remembered === Composer.Empty) {
                remembered = HintSelectAction(
                    hint,
                    query,
                    hasUserChosen,
                    anchor,
                    searchTicket,
                    searching,
                    hasSearched,
                    candidates,
                    hints,
                    coroutineScope,
                    viewModel,
                    device,
                    unknown,
                    errorMessage,
                    nearby,
                    nearbyTicket,
                    nearbyLoading,
                    nearbyUnavailable
                )
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            sourceInformationMarkerEnd(composer)
            ResultRow(title, subtitle, enabled, onClick, composer, 0)
            // Closes the replace group opened before the hint lookup; start and end must stay
            // paired on every path through this branch.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
