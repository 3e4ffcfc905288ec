/*
 * Holds everything the wishlist export screen renders as one immutable value: phase, kind, preview
 * bitmap, cities, map frame and camera, and save flags.
 */
package com.sysatra.feature.wishlist

import android.graphics.Bitmap
import com.sysatra.feature.map.TiandituCamera
import com.sysatra.feature.wishlist.domain.WishlistExportCity
import com.sysatra.feature.wishlist.domain.WishlistExportKind
import com.sysatra.feature.wishlist.domain.WishlistPosterMapFrame

/**
 * Defaults form the starting state: Loading phase, Poster kind, nothing loaded, saveCount zero and
 * every flag false; updates go through copy.
 */
data class WishlistExportUiState(
    val phase: WishlistExportPhase = WishlistExportPhase.Loading,
    val kind: WishlistExportKind = WishlistExportKind.Poster,
    val preview: Bitmap? = null,
    val saveCount: Int = 0,
    val cities: List<WishlistExportCity> = emptyList(),
    val pickingPoiId: String? = null,
    val mapFrame: WishlistPosterMapFrame? = null,
    val mapCamera: TiandituCamera? = null,
    val refreshing: Boolean = false,
    val saving: Boolean = false,
    val didSave: Boolean = false,
    val notice: String? = null,
)
