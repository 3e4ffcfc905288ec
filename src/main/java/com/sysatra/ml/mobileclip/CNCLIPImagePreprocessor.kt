/*
 * Turns a bitmap into a 224×224 RGB float array with values in [0, 1], laid out as three planes or
 * interleaved triples to match the model input.
 */
package com.sysatra.ml.mobileclip

import android.graphics.Bitmap

/**
 * Resizes to 224×224 and scales RGB to [0, 1]; no per-channel mean/std normalization.
 */
object CNCLIPImagePreprocessor {

  fun prepare(bitmap: Bitmap, channelFirst: Boolean): FloatArray {
    val size = 224
    val scaled = Bitmap.createScaledBitmap(bitmap, size, size, true)
    val pixels = IntArray(size * size)
    scaled.getPixels(pixels, 0, size, 0, 0, size, size)
    // createScaledBitmap can return the source itself, which the caller still owns, so only a
    // distinct copy is recycled.
    if (scaled !== bitmap) scaled.recycle()

    val plane = size * size
    val floats = FloatArray(plane * 3)
    for (i in 0 until plane) {
      val p = pixels[i]
      // Alpha is ignored; pixel 0xFF8040C0 gives r=128/255, g=64/255, b=192/255.
      val r = ((p shr 16) and 0xFF) / 255f
      val g = ((p shr 8) and 0xFF) / 255f
      val b = (p and 0xFF) / 255f
      if (channelFirst) {
        // NCHW: [1, 3, H, W]
        floats[i] = r
        floats[plane + i] = g
        floats[plane * 2 + i] = b
      } else {
        // NHWC: [1, H, W, 3]
        floats[i * 3] = r
        floats[i * 3 + 1] = g
        floats[i * 3 + 2] = b
      }
    }
    return floats
  }
}
