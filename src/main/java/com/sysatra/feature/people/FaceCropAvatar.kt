/*
 * Shows a square avatar cut from a photo around a normalized face box, falling back to the whole
 * photo and then to the name's first letter. The composable picks a source, preferring the local
 * uri and otherwise resolving the share link to a plain file. With a valid box it calls
 * loadFaceCropBitmap, which decodes the image through Coil's singleton loader and passes the
 * bitmap to cropFaceSquare. cropFaceSquare uses the pure geometry in computeFaceSquareCropRect and
 * expandBoundingBox. Two pieces of state, the cropped bitmap and the fallback uri, decide what the
 * Box draws.
 */
package com.sysatra.feature.people

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.request.allowHardware
import coil3.size.Size
import coil3.toBitmap
import com.sysatra.core.database.NormalizedFaceBox
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.BlobCryptoDto
import com.sysatra.feature.common.ShareRemoteImageLoader
import kotlin.math.max
import kotlin.math.min

/**
 * 原片中按人脸归一化框裁切出的正方形头像；无框则回退整图。
 */
@Composable
fun FaceCropAvatar(
    imageUri: String?,
    boundingBox: NormalizedFaceBox?,
    size: Dp,
    modifier: Modifier = Modifier,
    name: String? = null,
    padding: Float = 1.3f,
    shape: Shape = CircleShape,
    /** 仅分享链接：本地 uri 为空时，解析为明文文件后裁脸或整图显示 */
    remoteShareUrl: String? = null,
    shareCrypto: BlobCryptoDto? = null,
    remoteCacheKey: String? = null,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // The crop is decoded at three times the displayed size, with a floor of 144 px, so it stays
    // sharp. For example, 48dp at density 2 gives 288 px.
    val cropSizePx = remember(size, density) { with(density) { (size * 3f).roundToPx() }.coerceAtLeast(144) }
    var croppedBitmap by remember { mutableStateOf<Bitmap?>(null) }
    var fallbackUri by remember { mutableStateOf<String?>(null) }
    // An invalid box is treated like a missing one, so the whole image is shown instead.
    val validBox = boundingBox?.takeIf { it.isValid() }
    LaunchedEffect(
        imageUri,
        remoteShareUrl,
        remoteCacheKey,
        validBox,
        cropSizePx,
        padding,
        shareCrypto,
    ) {
        // Both states are cleared first so that an image from the previous keys is not left on
        // screen while the new load runs.
        croppedBitmap = null
        fallbackUri = null
        // If both sources are blank, or the share link cannot be resolved, the effect stops and
        // the initial stays visible.
        val sourceUri = when {
            !imageUri.isNullOrBlank() -> imageUri
            !remoteShareUrl.isNullOrBlank() -> ShareRemoteImageLoader.resolvePlainFileUri(
                context,
                remoteShareUrl,
                shareCrypto,
                remoteCacheKey ?: remoteShareUrl,
            )
            else -> null
        } ?: return@LaunchedEffect
        val box = validBox ?: run {
            fallbackUri = sourceUri
            return@LaunchedEffect
        }
        val cropped = loadFaceCropBitmap(context, sourceUri, box, cropSizePx, padding)
        // A failed decode or crop still shows the full image rather than only the initial.
        if (cropped != null) croppedBitmap = cropped else fallbackUri = sourceUri
    }
    Box(
        modifier = modifier
            .size(size)
            .clip(shape)
            .background(SysaTraColors.primarySubtle),
        contentAlignment = Alignment.Center,
    ) {
        // The order of priority is the cropped face, then the whole image, then the first
        // character of the name, or "?" when the name is null.
        when {
            croppedBitmap != null -> Image(
                bitmap = croppedBitmap!!.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            fallbackUri != null -> FallbackCircleImage(fallbackUri!!, cropSizePx)
            else -> Text(
                text = name?.take(1) ?: "?",
                color = SysaTraColors.primary,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Loads the whole image decoded to fit a square of sizePx. Nothing is drawn until the load
 * succeeds, and nothing is drawn if it fails.
 */
@Composable
private fun FallbackCircleImage(uri: String, sizePx: Int) {
    val context = LocalContext.current
    // The bitmap is keyed on uri, so a new uri starts out empty instead of showing the old
    // picture.
    var bitmap by remember(uri) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(uri, sizePx) {
        val request = ImageRequest.Builder(context)
            .data(uri)
            .size(Size(sizePx, sizePx))
            .allowHardware(false)
            .build()
        bitmap = (SingletonImageLoader.get(context).execute(request) as? SuccessResult)
            ?.image
            ?.toBitmap()
    }
    bitmap?.let {
        Image(
            bitmap = it.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    }
}

suspend fun loadFaceCropBitmap(
    context: Context,
    uri: String,
    boundingBox: NormalizedFaceBox,
    targetPx: Int,
    padding: Float = 1.3f,
): Bitmap? {
    val request = ImageRequest.Builder(context)
        .data(uri)
        .size((targetPx * 2).coerceAtMost(1024))
        .allowHardware(false)
        .build()
    // Any non-success result gives null, which the caller turns into the whole-image fallback.
    val source = (SingletonImageLoader.get(context).execute(request) as? SuccessResult)
        ?.image
        ?.toBitmap()
        ?: return null
    return cropFaceSquare(source, boundingBox, padding)
}

fun cropFaceSquare(
    input: Bitmap,
    boundingBox: NormalizedFaceBox,
    padding: Float = 1.3f,
): Bitmap? {
    // A null rect means the box or the image size was unusable, so no bitmap is made.
    val rect = computeFaceSquareCropRect(input.width, input.height, boundingBox, padding)
        ?: return null
    return Bitmap.createBitmap(input, rect.left, rect.top, rect.side, rect.side)
}

/** 按扩展后的人脸框计算图内正方形裁切区域；输入无效时返回 null */
fun computeFaceSquareCropRect(
    imageWidth: Int,
    imageHeight: Int,
    boundingBox: NormalizedFaceBox,
    padding: Float = 1.3f,
): FaceSquareCropRect? {
    if (!boundingBox.isValid() || imageWidth <= 0 || imageHeight <= 0) return null
    val expanded = expandBoundingBox(boundingBox, padding)
    // The normalized edges become pixels. Right and bottom are clamped to at least one pixel past
    // left and top, so the region is never empty.
    val left = (expanded.left * imageWidth).toInt().coerceIn(0, imageWidth - 1)
    val top = (expanded.top * imageHeight).toInt().coerceIn(0, imageHeight - 1)
    val right = (expanded.right * imageWidth).toInt().coerceIn(left + 1, imageWidth)
    val bottom = (expanded.bottom * imageHeight).toInt().coerceIn(top + 1, imageHeight)
    // The square uses the longer side of the box, capped at the shorter image dimension so that it
    // can always fit. For example, a 1000x800 image with an expanded box of about 370..630 by
    // 216..424 gives a side of 260 and a center near (500, 320).
    val side = max(right - left, bottom - top)
    val centerX = (left + right) / 2
    val centerY = (top + bottom) / 2
    val maxSide = min(imageWidth, imageHeight)
    val squareSide = min(side, maxSide).coerceAtLeast(1)
    val half = squareSide / 2
    // The square is centered on the box when possible and slides inward at the edges. In the
    // example it lands near x 370, y 190.
    val x = (centerX - half).coerceIn(0, imageWidth - squareSide)
    val y = (centerY - half).coerceIn(0, imageHeight - squareSide)
    return FaceSquareCropRect(left = x, top = y, side = squareSide)
}


/**
 * Scales the box around its center by padding, capping each dimension at 1, then slides it back
 * inside 0..1 without shrinking it. For example, left 0.9 and right 1.0 with padding 1.3 gives
 * width 0.13 and centerX 0.95, so newLeft is min(0.87, 0.885), which is 0.87, and the box becomes
 * 0.87..1.0.
 */
private fun expandBoundingBox(bbox: NormalizedFaceBox, padding: Float): NormalizedFaceBox {
    val centerX = (bbox.left + bbox.right) / 2f
    val centerY = (bbox.top + bbox.bottom) / 2f
    val width = min(1f, (bbox.right - bbox.left) * padding)
    val height = min(1f, (bbox.bottom - bbox.top) * padding)
    val newLeft = max(0f, min(1f - width, centerX - width / 2f))
    val newTop = max(0f, min(1f - height, centerY - height / 2f))
    return NormalizedFaceBox(
        left = newLeft,
        top = newTop,
        right = newLeft + width,
        bottom = newTop + height,
    )
}
