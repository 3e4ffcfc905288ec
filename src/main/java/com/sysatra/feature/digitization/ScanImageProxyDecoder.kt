package com.sysatra.feature.digitization

import android.graphics.Bitmap
import androidx.camera.core.ImageProxy

/** Decodes a camera frame into an upright bitmap whose long edge is at most [maxEdge]. */
object ScanImageProxyDecoder {
    fun toBitmap(image: ImageProxy, maxEdge: Int): Bitmap? = imageProxyToBitmap(image, maxEdge)
}
