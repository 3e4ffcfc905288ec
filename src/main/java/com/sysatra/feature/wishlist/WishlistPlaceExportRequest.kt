/*
 * Pairs an export kind with a filtered scope that may be null.
 */
package com.sysatra.feature.wishlist

import com.sysatra.feature.wishlist.domain.WishlistExportKind

private data class WishlistPlaceExportRequest(
    val kind: WishlistExportKind,
    val scope: WishlistFilteredExportScope?,
)
