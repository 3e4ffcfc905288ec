/*
 * Turns a composable into a Bitmap of the given pixel width and height by delegating to
 * OffscreenComposeBitmap.render and suspending until it returns.
 */
package com.sysatra.feature.profile.invite

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.Composable

import com.sysatra.feature.common.OffscreenComposeBitmap

object ComposeBitmapRenderer {

    suspend fun render(
        context: Context,
        widthPx: Int,
        heightPx: Int,
        content: @Composable () -> Unit,
    ): Bitmap = OffscreenComposeBitmap.render(context, widthPx, heightPx, content)
}
