/*
 * Carries an export result: a preview bitmap, the bitmaps to save, and an optional poster map
 * frame and camera.
 */
package com.sysatra.feature.wishlist

import android.graphics.Bitmap
import com.sysatra.feature.map.TiandituCamera
import com.sysatra.feature.wishlist.domain.WishlistPosterMapFrame

data class WishlistExportImages(
    val preview: Bitmap,
    val toSave: List<Bitmap>,
    val mapFrame: WishlistPosterMapFrame? = null,
    val mapCamera: TiandituCamera? = null,
)
