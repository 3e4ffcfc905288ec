/*
 * Holds a poster's text lines, its drawn rows and its optional map and QR bitmaps as one immutable
 * value.
 */
package com.sysatra.feature.wishlist

import android.graphics.Bitmap

internal data class WishlistPosterDocument(
    val brand: String,
    val section: String,
    val name: String,
    val description: String,
    val filterCaption: String? = null,
    val stats: String,
    val footer: String,
    val qrCaption: String?,
    val attribution: String,
    val rows: List<WishlistPosterDrawnRow>,
    val map: Bitmap?,
    val qr: Bitmap?,
)
