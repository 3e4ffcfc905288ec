/*
 * Draws one row of the user's own wishlists in a lazy list for a given index. It runs the same
 * scope and index change checks and early skip as WishlistFollowedItemContent. It then casts the
 * entry to WishlistSummaryDto and draws a horizontally padded column holding the row and a
 * divider. The row's visit line comes from the hits of the home state read through stateDelegate,
 * looked up by the item's id. A click stores the item in WishlistDetailSeedStore before calling
 * onOpenWishlist with its id.
 */
package com.sysatra.feature.wishlist

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.WishlistSummaryDto
import kotlin.jvm.internal.Lambda

class WishlistHomeItemContent(
    private val items: List<Any?>,
    private val onOpenWishlist: (String) -> Unit,
    private val stateDelegate: State<*>,
) : Lambda<Unit>(4),
    Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(
            composer = composer,
            sourceInformation = "C152@7074L22:LazyDsl.kt#428nma",
        )
        var dirty = changed
        // The caller left the two scope bits unset, so the composer decides: 0x4 marks the scope
        // changed and 0x2 marks it unchanged.
        if (changed and 0b0110 == 0) {
            dirty =
                dirty or if (composer.changed(scope)) {
                    0x0004
                } else {
                    0x0002
                }
        }
        // Same check for the index in the next two bits: 0x20 means changed, 0x10 means unchanged.
        if (changed and 0b00110000 == 0) {
            dirty =
                dirty or if (composer.changed(index)) {
                    0x0020
                } else {
                    0x0010
                }
        }
        // Skip when neither the scope nor the index changed.
        if (dirty and 0b10010011 == 0b10010010 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -632812321,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
            )
        }
        // Throws if index is outside items or if the entry is not a WishlistSummaryDto.
        val item = items[index] as WishlistSummaryDto
        composer.startReplaceGroup(834274380)
        sourceInformation(
            composer = composer,
            sourceInformation = "C*401@20250L531:WishlistScreens.kt#q1p04i",
        )
        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
            // Reads the home state through stateDelegate each time the column is composed, and
            // takes this item's entry from hits by id.
            val visitLine =
                wishlistMineVisitLine(
                    wishlistHomeStateOf(stateDelegate).hits[item.id],
                )
            WishlistMineRow(
                wishlist = item,
                onClick =
                    {
                        WishlistDetailSeedStore.remember(item)
                        onOpenWishlist(item.id)
                    },
                visitLine = visitLine,
            )
            HorizontalDivider(color = SysaTraColors.border)
        }
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
