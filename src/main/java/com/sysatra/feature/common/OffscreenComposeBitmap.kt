package com.sysatra.feature.common

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Choreographer
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.Density
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Renders arbitrary Compose content to a [Bitmap] without showing it on screen.
 *
 * Every capture is verified by sampling pixels, and the following steps are
 * tried in order until one produces a painted bitmap:
 *
 * 1. Host the view under the Activity's content root, shifted to [OFFSCREEN_X].
 * 2. `measure(EXACTLY) + layout()`, wait 2 frames, then `measure + layout` again.
 * 3. `Canvas(bitmap)` + `view.draw(canvas)`, then check pixel alpha.
 * 4. If it's all transparent, force a software render layer, wait a frame,
 *    relayout and draw again.
 * 5. If that is still transparent, move the view back on screen, invalidate,
 *    wait 2 frames and try [PixelCopy] against the window region the view
 *    occupies; if that fails or is transparent, draw directly once more.
 *
 * If the final bitmap still looks unpainted, rendering fails.
 */
object OffscreenComposeBitmap {
    private const val TAG = "OffscreenComposeBitmap"
    private const val OFFSCREEN_X = 100_000f
    private const val FRAME_TIMEOUT_MS = 500L
    private const val PIXEL_COPY_TIMEOUT_MS = 1000L

    suspend fun render(
        context: Context,
        widthPx: Int,
        heightPx: Int,
        content: @Composable () -> Unit,
    ): Bitmap = withContext(Dispatchers.Main.immediate) {
        // An Activity is needed for its content root and window, which PixelCopy uses.
        val activity = context.findActivity()
            ?: throw IllegalStateException("Poster rendering requires an Activity context")

        val contentRoot = activity.window.decorView.findViewById<ViewGroup>(android.R.id.content)
            ?: throw IllegalStateException("Poster rendering requires the Activity's content root")

        val composeView = ComposeView(activity).apply {
            clipChildren = false
            clipToPadding = false
            isFocusable = false
            isFocusableInTouchMode = false
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            setBackgroundColor(Color.TRANSPARENT)
            setLayerType(View.LAYER_TYPE_NONE, null)
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
            setContent {
                // Density is fixed at 1 so the content is laid out in bitmap
                // pixels instead of being scaled by the device density.
                CompositionLocalProvider(LocalDensity provides Density(density = 1f, fontScale = 1f)) {
                    content()
                }
            }
        }
        // The view stays attached to the window so composition and frames run, but the 100_000 px
        // shift keeps it out of sight. Moving it back to 0 is what lets PixelCopy see it later.
        composeView.translationX = OFFSCREEN_X
        contentRoot.addView(composeView, ViewGroup.LayoutParams(widthPx, heightPx))

        try {
            composeView.relayout(widthPx, heightPx)
            awaitFrames(2)
            // The second pass picks up whatever composition produced during the two frames.
            composeView.relayout(widthPx, heightPx)
            var bitmap = composeView.drawIntoBitmap()

            if (bitmap.looksUnpainted()) {
                // Each rejected bitmap is recycled before the next attempt replaces it.
                bitmap.recycle()
                composeView.applySoftwareLayer()
                awaitFrames(1)
                composeView.relayout(widthPx, heightPx)
                bitmap = composeView.drawIntoBitmap()

                if (bitmap.looksUnpainted()) {
                    bitmap.recycle()
                    composeView.translationX = 0f
                    composeView.invalidate()
                    awaitFrames(2)
                    bitmap = withTimeoutOrNull(PIXEL_COPY_TIMEOUT_MS) { pixelCopy(activity, composeView) }
                        ?.takeUnless { pixelCopyBitmap -> pixelCopyBitmap.looksUnpainted() }
                        ?: composeView.drawIntoBitmap()
                }
            }

            if (bitmap.looksUnpainted()) {
                bitmap.recycle()
                throw IllegalStateException("Poster bitmap was empty")
            }
            bitmap
        } catch (t: Throwable) {
            Log.e(TAG, "poster render failed", t)
            contentRoot.removeView(composeView)
            throw t
        }.also {
            // Removal detaches the view, which disposes the composition through
            // DisposeOnDetachedFromWindow. The catch path removes it itself and rethrows, so this
            // line runs only on success.
            contentRoot.removeView(composeView)
        }
    }

    private fun View.relayout(widthPx: Int, heightPx: Int) {
        measure(
            View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(heightPx, View.MeasureSpec.EXACTLY),
        )
        layout(0, 0, widthPx, heightPx)
    }

    private fun View.drawIntoBitmap(): Bitmap {
        // createBitmap rejects zero sizes, so an unlaid-out view gets a 1x1 bitmap, which
        // looksUnpainted then rejects.
        val bitmap = Bitmap.createBitmap(
            width.coerceAtLeast(1),
            height.coerceAtLeast(1),
            Bitmap.Config.ARGB_8888,
        )
        draw(Canvas(bitmap))
        return bitmap
    }

    private fun View.applySoftwareLayer() {
        // The software layer is set on every descendant, not just the root.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        if (this is ViewGroup) {
            for (i in 0 until childCount) getChildAt(i).applySoftwareLayer()
        }
    }

    // Samples a few interior pixels; the bitmap counts as unpainted when all of
    // them are fully transparent, or when it is recycled or too small to sample.
    private fun Bitmap.looksUnpainted(): Boolean {
        if (isRecycled || width < 2 || height < 2) return true
        val samples = intArrayOf(
            getPixel(1, 1),
            getPixel(width / 2, height / 2),
            getPixel(width - 2, height / 3),
            getPixel(width / 3, height - 2),
            getPixel(width - 2, height - 2),
        )
        // Content that is fully transparent at all five sample points is treated as unpainted,
        // even if it draws elsewhere.
        return samples.all { Color.alpha(it) == 0 }
    }

    /**
     * Copies the window region covered by [composeView] via the window-based
     * `PixelCopy.request` overload.
     *
     * The requested rect is clamped to the window's bounds, since PixelCopy
     * throws IllegalArgumentException for a rect that extends past the window.
     * Returns null when the clamped area is below 90% of the view's size in
     * either direction, when the request throws, or when the copy fails.
     */
    private suspend fun pixelCopy(activity: Activity, composeView: View): Bitmap? {
        if (composeView.width <= 0 || composeView.height <= 0) return null

        val decorView = activity.window.decorView
        val windowLocation = IntArray(2).also { composeView.getLocationInWindow(it) }

        val clampedLeft = windowLocation[0].coerceIn(0, decorView.width)
        val clampedTop = windowLocation[1].coerceIn(0, decorView.height)
        val clampedRight = (windowLocation[0] + composeView.width).coerceIn(0, decorView.width)
        val clampedBottom = (windowLocation[1] + composeView.height).coerceIn(0, decorView.height)
        val clampedWidth = clampedRight - clampedLeft
        val clampedHeight = clampedBottom - clampedTop
        // Shortfalls under 10% are accepted, and the copy then covers only the visible part. A
        // 1200 px wide view needs at least 1080 px, so a 1080 px wide window at x = 0 still
        // passes.
        if (clampedWidth < composeView.width * 9 / 10 || clampedHeight < composeView.height * 9 / 10) {
            return null
        }

        val bitmap = Bitmap.createBitmap(clampedWidth, clampedHeight, Bitmap.Config.ARGB_8888)
        return suspendCancellableCoroutine { cont ->
            val listener = PixelCopy.OnPixelCopyFinishedListener { result ->
                if (!cont.isActive) return@OnPixelCopyFinishedListener
                if (result == PixelCopy.SUCCESS) {
                    cont.resume(bitmap)
                } else {
                    bitmap.recycle()
                    cont.resume(null)
                }
            }
            try {
                PixelCopy.request(
                    activity.window,
                    Rect(clampedLeft, clampedTop, clampedRight, clampedBottom),
                    bitmap,
                    listener,
                    Handler(Looper.getMainLooper()),
                )
            } catch (error: IllegalArgumentException) {
                bitmap.recycle()
                // When request throws, the listener never runs, so the continuation is resumed
                // here instead.
                if (cont.isActive) cont.resume(null)
            }
        }
    }

    private suspend fun awaitFrames(count: Int) {
        repeat(count) {
            // Each frame wait is capped so the render keeps going even if no frame arrives. A
            // timeout counts the same as a frame.
            withTimeoutOrNull(FRAME_TIMEOUT_MS) {
                kotlinx.coroutines.suspendCancellableCoroutine { cont ->
                    val callback = Choreographer.FrameCallback {
                        if (cont.isActive) cont.resume(Unit)
                    }
                    Choreographer.getInstance().postFrameCallback(callback)
                    // On timeout or cancellation the callback is unregistered, so it can't fire
                    // later against a finished continuation.
                    cont.invokeOnCancellation { Choreographer.getInstance().removeFrameCallback(callback) }
                }
            }
        }
    }

    /**
     * Wrapper contexts are unwrapped until an Activity is found. A chain that ends without one
     * returns null.
     */
    private tailrec fun Context.findActivity(): Activity? = when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext.findActivity()
        else -> null
    }
}
