/*
 * Draws one row for the city entry at a given index, in lazy-list item-content shape, like the
 * candidate row but with a computed subtitle. The subtitle combines usesLatin, the country name
 * resolved for locale, and whether the view model reports a Latin-name collision for the entry.
 * Selecting the row goes through a remembered CitySelectAction, which shares the adding,
 * placeError and errorMessage state holders.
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
import com.sysatra.feature.wishlist.domain.WishlistCityEntry
import com.sysatra.feature.wishlist.domain.wishlistCitySubtitle
import java.util.Locale

class CityRowContent(
    private val items: List<WishlistCityEntry>,
    private val usesLatin: Boolean,
    private val locale: Locale,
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
        // Both arguments are compared only when the caller left their flags unset: itemScope adds
        // 4 or 2, and index adds 32 or 16, for changed or unchanged.
        var dirty = changed
        if (changed and 6 == 0) {
            dirty = dirty or (if (composer.changed(itemScope)) 4 else 2)
        }
        if (changed and 48 == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Otherwise skipToGroupEnd keeps the previous row without running this block.
        if (dirty and 147 != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            val entry = items[index]
            composer.startReplaceGroup(1813814704)
            sourceInformation(composer, "C*428@20361L78,419@19843L596:WishlistAddPlaceSheet.kt#q1p04i")
            val title = entry.name
            // Recomputed on every pass through this block, including the countryName and
            // latinNameCollides calls.
            val subtitle = wishlistCitySubtitle(
                entry,
                usesLatin,
                countryName(entry.countryCode, locale),
                viewModel.latinNameCollides(entry)
            )
            val enabled = !isAdding(adding)
            sourceInformationMarkerStart(composer, -634210451, "CC(remember):WishlistAddPlaceSheet.kt#9igjgp")
            // The click handler is rebuilt only when one of its captured inputs changes.
            val invalid = composer.changedInstance(viewModel) or composer.changed(onDismiss) or
                // usesLatin and locale are left out here because only the subtitle reads them, and
                // the subtitle is rebuilt each time; the action never captures them.
                composer.changed(unknown) or composer.changed(entry)
            var remembered = composer.rememberedValue()
            // Rebuilt on first composition, when nothing is remembered, or when the check above
            // finds a change.
            if (invalid || remembered === Composer.Empty) {
                remembered = CitySelectAction(
                    entry,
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
