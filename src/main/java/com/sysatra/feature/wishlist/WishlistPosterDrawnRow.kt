/*
 * One poster row holds a title, preformatted date text, its photo bitmaps and an optional list of
 * stamp points.
 */
package com.sysatra.feature.wishlist

import android.graphics.Bitmap
import com.sysatra.feature.wishlist.domain.WishlistPosterPoint

internal data class WishlistPosterDrawnRow(
    val title: String,
    val dateText: String,
    val photos: List<Bitmap>,
    val stamp: List<WishlistPosterPoint>?,
)
