/*
 * Draws one row of the followed-wishlists lazy list for a given index. It merges the caller's
 * change bits for scope and index with the composer's own checks, and returns early when the
 * composer is skipping and neither changed. Otherwise it casts the entry to WishlistSummaryDto and
 * remembers an unfollow action keyed on the view model and item. It then draws a swipe row whose
 * main content opens the public wishlist by id.
 */
package com.sysatra.feature.wishlist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.sysatra.core.model.WishlistSummaryDto
import kotlin.jvm.internal.Lambda

class WishlistFollowedItemContent(
    private val items: List<Any?>,
    private val unfollowLabel: String,
    private val viewModel: WishlistFollowedListViewModel,
    private val onOpenPublic: (String) -> Unit,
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
        composer.startReplaceGroup(-1999247085)
        sourceInformation(
            composer = composer,
            sourceInformation = "C*595@27849L31,596@27916L731,593@27711L936:WishlistScreens.kt#q1p04i",
        )
        // Unfollow action, remembered per view model and item instance.
        sourceInformationMarkerStart(composer, 1598079655, "CC(remember):WishlistScreens.kt#9igjgp")
        val invalid = composer.changedInstance(viewModel) or composer.changedInstance(item)
        var remembered = composer.rememberedValue()
        // A new action is built when either instance differs from the previous composition or
        // nothing is stored yet. Otherwise the stored lambda is reused, so the swipe row gets the
        // same instance.
        if (invalid || remembered === Composer.Empty) {
            remembered = wishlistFollowedUnfollowAction(viewModel, item)
            composer.updateRememberedValue(remembered)
        }
        @Suppress("UNCHECKED_CAST")
        val unfollowAction = remembered as () -> Unit
        sourceInformationMarkerEnd(composer)
        WishlistFollowedSwipeRow(
            unfollowLabel = unfollowLabel,
            onUnfollow = unfollowAction,
        ) {
            WishlistFollowedMainRow(
                item = item,
                onClick = { onOpenPublic(item.id) },
            )
        }
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
