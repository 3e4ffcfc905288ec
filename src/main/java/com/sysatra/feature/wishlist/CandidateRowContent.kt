/*
 * Draws one search-result row for the place candidate at a given index, in the (LazyItemScope,
 * Int, Composer, Int) shape of lazy-list item content. invoke looks the candidate up in items and
 * builds the title and subtitle from its name and address. It passes them to ResultRow with a
 * remembered CandidateSelectAction as the click handler. The adding, placeError and errorMessage
 * state holders are shared with that action, and adding also decides whether the row is enabled.
 */
package com.sysatra.feature.wishlist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.sysatra.feature.wishlist.domain.WishlistAddPlaceCandidate

class CandidateRowContent(
    private val items: List<WishlistAddPlaceCandidate>,
    private val viewModel: WishlistDetailViewModel,
    private val onDismiss: () -> Unit,
    private val unknown: String,
    private val adding: MutableState<Boolean>,
    private val placeError: MutableState<String?>,
    private val errorMessage: MutableState<String?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Each argument whose flags the caller left unset is compared here: itemScope adds 4 if it
        // differs and 2 if not, and index adds 32 or 16.
        var dirty = changed
        if (changed and 6 == 0) {
            dirty = dirty or (if (composer.changed(itemScope)) 4 else 2)
        }
        if (changed and 48 == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body is skipped, reusing the last output, only when the masked flags show both
        // arguments unchanged and the composer allows skipping.
        if (dirty and 147 != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            // Throws IndexOutOfBoundsException if index is outside items.
            val candidate = items[index]
            composer.startReplaceGroup(1888044315)
            sourceInformation(composer, "C*548@27431L104,548@27348L187:WishlistAddPlaceSheet.kt#q1p04i")
            val title = candidate.name
            val subtitle = candidate.address
            // The row is disabled whenever isAdding reports true for the shared adding state.
            val enabled = !isAdding(adding)
            sourceInformationMarkerStart(composer, 892191221, "CC(remember):WishlistAddPlaceSheet.kt#9igjgp")
            // The click handler is rebuilt only when one of its captured inputs changes.
            val invalid = composer.changedInstance(viewModel) or composer.changed(onDismiss) or
                // Uses or rather than || so every comparison runs on each pass; the composer
                // records these values in order, and skipping one would leave later comparisons
                // out of step.
                composer.changed(unknown) or composer.changed(candidate)
            var remembered = composer.rememberedValue()
            // Composer.Empty means nothing has been remembered yet, as on first composition.
            if (invalid || remembered === Composer.Empty) {
                remembered = CandidateSelectAction(
                    candidate,
                    viewModel,
                    adding,
                    onDismiss,
                    placeError,
                    unknown,
                    errorMessage
                )
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            sourceInformationMarkerEnd(composer)
            ResultRow(title, subtitle, enabled, onClick, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
