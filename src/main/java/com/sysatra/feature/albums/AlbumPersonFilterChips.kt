/*
 * Draws a horizontally scrolling row of person filter chips for an album detail screen. The option
 * whose personId is null acts as the "all" chip, and every other option toggles one person.
 * AlbumPersonFilterChips works out which chip is selected and passes the people with usable
 * avatars down, so the "all" chip can draw a montage of up to four faces. Each face is drawn by
 * AlbumPersonFaceImage. It loads a bitmap inside a LaunchedEffect, from a local URI through Coil
 * or from a shared remote image resolved to a local file, and crops a square around a face box
 * with cropSquare.
 */
package com.sysatra.feature.albums

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.Image
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.SingletonImageLoader
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.request.allowHardware
import coil3.toBitmap
import com.sysatra.core.database.NormalizedFaceBox
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.FaceBBoxDto
import com.sysatra.feature.common.ShareRemoteImageLoader
import kotlin.math.max
import kotlin.math.min
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * 专辑详情页「人物」筛选：头像 + 姓名，横向滚动、可多选。
 */
@Composable
fun AlbumPersonFilterChips(
    options: List<AlbumPersonFilterOption>,
    selectedPersonIds: Set<String>,
    allSelected: Boolean,
    onToggle: (personId: String?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // With zero or one option the function returns before emitting anything, so neither the header
    // text nor the row appears.
    if (options.size <= 1) return
    // Only options that have a person id and a usable avatar go into the montage. The filtered
    // list is recomputed only when the options list changes.
    val personOptions = remember(options) {
        options.filter { it.personId != null && it.hasUsableAvatar }
    }
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = stringResource(R.string.albums_person_filter_a11y),
            modifier = Modifier.padding(horizontal = AlbumDetailChromeInsets.horizontal),
            color = SysaTraColors.textSecondary,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = AlbumDetailChromeInsets.horizontal),
            horizontalArrangement = Arrangement.spacedBy(PersonFilterChipMetrics.interItemSpacing),
            verticalAlignment = Alignment.Top,
        ) {
            // Every option still gets a chip, including people without a usable avatar; the
            // filtered list affects only the "all" montage.
            options.forEach { option ->
                val isSelected = if (option.personId == null) {
                    selectedPersonIds.isEmpty()
                } else {
                    option.personId in selectedPersonIds
                }
                // For the "all" chip, onToggle receives null, which the caller must handle
                // separately from a real person id.
                AlbumPersonAvatarChip(
                    option = option,
                    selected = isSelected,
                    montageOptions = personOptions,
                    // 全选时头像不可点击
                    enabled = !allSelected,
                    onClick = { onToggle(option.personId) },
                )
            }
        }
    }
}

@Composable
private fun AlbumPersonAvatarChip(
    option: AlbumPersonFilterOption,
    selected: Boolean,
    montageOptions: List<AlbumPersonFilterOption>,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The whole column is the click target, so tapping either the avatar or the label toggles the
    // chip.
    Column(
        modifier = Modifier
            .width(PersonFilterChipMetrics.chipWidth)
            .clickable(enabled = enabled, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(PersonFilterChipMetrics.labelSpacing),
    ) {
        // The outer box adds ringReserve on every side of the avatar, and its size is the same
        // whether or not the chip is selected. This lets the ring and the badge appear without
        // shifting neighbouring chips.
        Box(
            modifier = Modifier.size(
                PersonFilterChipMetrics.avatar + PersonFilterChipMetrics.ringReserve * 2,
            ),
            contentAlignment = Alignment.Center,
        ) {
            // Clipping this inner box to a circle crops the single face and all montage tiles
            // together.
            Box(
                modifier = Modifier
                    .size(PersonFilterChipMetrics.avatar)
                    .clip(CircleShape),
                contentAlignment = Alignment.TopStart,
            ) {
                if (option.personId == null) {
                    AllMontageTile(montageOptions)
                } else {
                    AlbumPersonFaceImage(
                        option = option,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
            // The ring and badge are declared after the avatar, so inside the Box they draw on top
            // of it.
            if (selected) {
                Box(
                    modifier = Modifier
                        .size(PersonFilterChipMetrics.avatar + PersonFilterChipMetrics.ringReserve * 2)
                        .border(
                            width = PersonFilterChipMetrics.selectionRingWidth,
                            color = SysaTraColors.primary,
                            shape = CircleShape,
                        ),
                )
                // The badge sits at the bottom-end corner of the enlarged outer box, overlapping
                // the ring. Its border in the background colour visually separates it from the
                // avatar.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(PersonFilterChipMetrics.checkBadge)
                        .clip(CircleShape)
                        .background(SysaTraColors.primary)
                        .border(1.5.dp, SysaTraColors.background, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.Check,
                        contentDescription = null,
                        modifier = Modifier.size(PersonFilterChipMetrics.checkGlyph),
                        tint = SysaTraColors.background,
                    )
                }
            }
        }
        // The label has the same fixed width as the chip and is limited to one ellipsized line, so
        // long names cannot widen the chip.
        Text(
            text = if (option.personId == null) {
                stringResource(R.string.albums_filter_all)
            } else {
                option.label
            },
            modifier = Modifier.width(PersonFilterChipMetrics.chipWidth),
            color = if (selected) SysaTraColors.primary else SysaTraColors.textSecondary,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            lineHeight = 14.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/** 「全部」金刚位：各人物缩略拼接 */
@Composable
private fun AllMontageTile(montageOptions: List<AlbumPersonFilterOption>) {
    // At most four faces are used. Zero shows a library icon, one fills the circle, two split it
    // vertically, and three or four form a 2×2 grid.
    val tiles = montageOptions.take(4)
    when (tiles.size) {
        0 -> Box(
            modifier = Modifier
                .fillMaxSize()
                .background(SysaTraColors.primarySubtle),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Outlined.PhotoLibrary,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = SysaTraColors.primary,
            )
        }
        1 -> AlbumPersonFaceImage(
            option = tiles[0],
            modifier = Modifier.fillMaxSize(),
        )
        2 -> Row(modifier = Modifier.fillMaxSize()) {
            AlbumPersonFaceImage(tiles[0], Modifier.weight(1f).fillMaxSize())
            AlbumPersonFaceImage(tiles[1], Modifier.weight(1f).fillMaxSize())
        }
        else -> Column(modifier = Modifier.fillMaxSize()) {
            // This branch is reached only with three or four tiles, so indexing the first tile
            // directly is in range.
            Row(modifier = Modifier.weight(1f).fillMaxWidth()) {
                Box(Modifier.weight(1f).fillMaxSize()) {
                    AlbumPersonFaceImage(tiles[0], Modifier.fillMaxSize())
                }
                Box(Modifier.weight(1f).fillMaxSize()) {
                    AlbumPersonFaceImage(tiles.getOrNull(1), Modifier.fillMaxSize())
                }
            }
            Row(modifier = Modifier.weight(1f).fillMaxWidth()) {
                Box(Modifier.weight(1f).fillMaxSize()) {
                    AlbumPersonFaceImage(tiles.getOrNull(2), Modifier.fillMaxSize())
                }
                // This quadrant always has a translucent background. With exactly three people,
                // getOrNull(3) is null, so the quadrant shows only that background.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxSize()
                        .background(SysaTraColors.primarySubtle.copy(alpha = 0.5f)),
                ) {
                    tiles.getOrNull(3)?.let {
                        AlbumPersonFaceImage(it, Modifier.fillMaxSize())
                    }
                }
            }
        }
    }
}

@Composable
private fun AlbumPersonFaceImage(
    option: AlbumPersonFilterOption?,
    modifier: Modifier = Modifier,
) {
    // A null option draws a translucent placeholder cell and returns before any state or effect is
    // created.
    if (option == null) {
        Box(
            modifier = modifier.background(SysaTraColors.primarySubtle.copy(alpha = 0.5f)),
        )
        return
    }
    val context = LocalContext.current
    // The state holder is keyed on the three image sources, so switching to a different avatar
    // starts with an empty bitmap. A change to only a face box keeps this holder but reruns the
    // effect, which clears it first.
    val bitmap = remember(option.avatarLocalUri, option.avatarShareImageUrl, option.avatarCacheKey) {
        mutableStateOf<Bitmap?>(null)
    }
    LaunchedEffect(
        option.avatarLocalUri,
        option.avatarLocalBox,
        option.avatarShareImageUrl,
        option.avatarCacheKey,
        option.avatarBBox,
    ) {
        // Clearing the bitmap first stops the previous image from staying on screen while the new
        // load runs.
        bitmap.value = null
        // The local URI takes precedence. The shared-image path is tried only when the local URI
        // is null or blank.
        if (!option.avatarLocalUri.isNullOrBlank()) {
            val request = ImageRequest.Builder(context)
                .data(option.avatarLocalUri)
                .allowHardware(false)
                .build()
            // Any non-success result ends the effect with the bitmap still null, so rendering
            // falls back to AsyncImage on the same URI.
            val result = SingletonImageLoader.get(context).execute(request) as? SuccessResult
                ?: return@LaunchedEffect
            val src = result.image.toBitmap()
            // A missing or invalid local face box shows the whole decoded image instead of a crop.
            bitmap.value = option.avatarLocalBox?.takeIf { it.isValid() }?.let { cropSquare(src, it) } ?: src
            return@LaunchedEffect
        }
        if (option.avatarShareImageUrl != null) {
            // The shared image is resolved to a local file. The cache key falls back to the URL
            // itself, and a null result leaves the bitmap empty.
            val localUri = ShareRemoteImageLoader.resolvePlainFileUri(
                context,
                option.avatarShareImageUrl,
                option.avatarShareCrypto,
                option.avatarCacheKey ?: option.avatarShareImageUrl,
            ) ?: return@LaunchedEffect
            // decodeFile treats the resolved value as a file path and returns null if decoding
            // fails.
            val src = BitmapFactory.decodeFile(localUri) ?: return@LaunchedEffect
            // The remote box has to be converted because its y axis points upward. Validity is
            // checked later inside cropSquare.
            bitmap.value = option.avatarBBox?.let { cropSquare(src, it.toNormalizedFaceBox()) } ?: src
        }
    }
    when {
        // Rendering order: a loaded bitmap first, then an uncropped AsyncImage of the local URI,
        // and finally the label initial.
        bitmap.value != null -> Image(
            bitmap = bitmap.value!!.asImageBitmap(),
            contentDescription = option.label,
            modifier = modifier,
            contentScale = ContentScale.Crop,
        )
        // This branch covers the loading period and a failed local load. Coil shows the full image
        // here without the face crop.
        !option.avatarLocalUri.isNullOrBlank() -> AsyncImage(
            model = option.avatarLocalUri,
            contentDescription = option.label,
            modifier = modifier,
            contentScale = ContentScale.Crop,
        )
        else -> Box(
            modifier = modifier.background(SysaTraColors.primarySubtle),
            contentAlignment = Alignment.Center,
        ) {
            // Shows the label's first character; an empty label gives empty text on the tinted
            // circle.
            Text(
                text = option.label.take(1),
                color = SysaTraColors.primary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

// 翻转 y 轴：bbox 的 y 自下而上，NormalizedFaceBox 的 top 自上而下
private fun FaceBBoxDto.toNormalizedFaceBox(): NormalizedFaceBox {
    val left = x.toFloat()
    // Example: with y = 0.2 and h = 0.3, top is 1.0 − 0.2 − 0.3 = 0.5 and bottom is 0.8.
    val top = (1.0 - y - h).toFloat()
    return NormalizedFaceBox(
        left = left,
        top = top,
        right = w.toFloat() + left,
        bottom = h.toFloat() + top,
    )
}

private fun cropSquare(source: Bitmap, box: NormalizedFaceBox): Bitmap {
    if (!box.isValid()) return source
    // Edges are clamped so that left and top fall inside the bitmap and right and bottom are at
    // least one pixel beyond them. This keeps the region non-empty even for a degenerate box.
    val left = (box.left * source.width).toInt().coerceIn(0, source.width - 1)
    val top = (box.top * source.height).toInt().coerceIn(0, source.height - 1)
    val right = (box.right * source.width).toInt().coerceIn(left + 1, source.width)
    val bottom = (box.bottom * source.height).toInt().coerceIn(top + 1, source.height)
    // The square's side is the box's longer edge, capped at the bitmap's shorter edge so the
    // square can always fit.
    val side = max(right - left, bottom - top).coerceAtMost(min(source.width, source.height))
    val cx = (left + right) / 2
    val cy = (top + bottom) / 2
    // The square is centred on the box and then shifted back inside the bitmap. Example: a 400×300
    // bitmap and box (0.25, 0.2, 0.5, 0.6) give pixels 100, 60, 200, 180. The side is 120 and the
    // centre is (150, 120), so the crop is 120×120 at (90, 60).
    val sqLeft = (cx - side / 2).coerceIn(0, source.width - side)
    val sqTop = (cy - side / 2).coerceIn(0, source.height - side)
    return Bitmap.createBitmap(source, sqLeft, sqTop, side, side)
}
