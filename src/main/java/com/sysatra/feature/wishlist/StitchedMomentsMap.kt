/*
 * Pairs a bitmap with a TiandituCamera in one value-equal data class.
 */
package com.sysatra.feature.wishlist

import android.graphics.Bitmap
import com.sysatra.feature.map.TiandituCamera

internal data class StitchedMomentsMap(val bitmap: Bitmap, val camera: TiandituCamera)
