package com.sysatra.feature.wishlist

import android.graphics.Bitmap
import com.sysatra.feature.map.TiandituCamera

/** The stitched bitmap and the camera that produced it, so photo coordinates can be resolved
 * in the same coordinate space. */
internal data class StitchedPosterMap(val bitmap: Bitmap, val camera: TiandituCamera)
