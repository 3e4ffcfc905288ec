/*
 * Reports a visitor card through the id of its image, storing the returned text in notice.
 */
package com.sysatra.feature.wishlist

import androidx.compose.runtime.MutableState
import com.sysatra.feature.wishlist.domain.WishlistPoiVisitorCard

internal suspend fun reportVisitorCard(
    report: suspend (String) -> String,
    card: WishlistPoiVisitorCard,
    notice: MutableState<String?>,
) {
    notice.value = report(card.image.id)
}
