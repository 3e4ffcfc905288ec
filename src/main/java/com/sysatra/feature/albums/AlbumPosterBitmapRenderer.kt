/*
 * Draws a composable off screen into a Bitmap of the given pixel size by passing every argument to
 * OffscreenComposeBitmap.render and returning its result.
 */
package com.sysatra.feature.albums

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import com.sysatra.feature.common.OffscreenComposeBitmap

object AlbumPosterBitmapRenderer {
    suspend fun render(
        context: Context,
        widthPx: Int,
        heightPx: Int,
        content: @Composable () -> Unit,
    ): Bitmap = OffscreenComposeBitmap.render(context, widthPx, heightPx, content)
}
