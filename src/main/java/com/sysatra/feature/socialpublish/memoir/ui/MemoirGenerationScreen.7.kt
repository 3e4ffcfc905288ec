package com.sysatra.feature.socialpublish.memoir.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors

/**
 * 照片网格：3 列，已选照片 + 紧随其后的"添加"方块（未达上限时）。
 * 每个照片方块：缩略图 + 右上角 × 按钮。点图片打开放大浏览。
 */
@Composable
private fun PhotoGrid(state: MemoirGenerationUiState, model: MemoirGenerationViewModel) {
    val items = state.displayPhotos
    val canAdd = state.selectedRefs.size < state.photoCap
    // A null cell marks the add tile. It is appended only while selectedRefs is below photoCap, so
    // at the cap the grid holds photos only.
    val cells: List<MemoirGenerationPhotoItem?> = items + (if (canAdd) listOf<MemoirGenerationPhotoItem?>(null) else emptyList())
    // A null value means the lightbox is closed.
    var lightboxIndex by remember { mutableStateOf<Int?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(MemoirGenerationLayout.gridSpacing)) {
        cells.chunked(3).forEach { rowCells ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(MemoirGenerationLayout.gridSpacing),
                verticalAlignment = Alignment.Top,
            ) {
                rowCells.forEach { cell ->
                    Box(modifier = Modifier.weight(1f).aspectRatio(1f), contentAlignment = Alignment.TopStart) {
                        if (cell == null) {
                            AddPhotoTile(modifier = Modifier.fillMaxSize(), onClick = model::openPhotoPicker)
                        } else {
                            // The lightbox position is looked up with indexOf at click time, so
                            // equal items resolve to the first match.
                            MemoirThumb(
                                cell.thumb,
                                null,
                                radius = MemoirGenerationLayout.thumbCornerRadius,
                                onClick = { lightboxIndex = items.indexOf(cell) },
                                modifier = Modifier.fillMaxSize(),
                            )
                            // 右上角 × 移除按钮
                            Box(
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(6.dp)
                                    .size(22.dp)
                                    .clip(CircleShape)
                                    .background(SysaTraColors.surface.copy(alpha = 0.92f))
                                    .clickable { model.removePhoto(cell) },
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(
                                    imageVector = Icons.Outlined.Remove,
                                    contentDescription = stringResource(com.sysatra.feature.socialpublish.R.string.memoir_generation_remove_photo),
                                    modifier = Modifier.size(14.dp),
                                    tint = SysaTraColors.textPrimary,
                                )
                            }
                        }
                    }
                }
                // Fills a short last row with empty weighted spacers so its tiles keep the same
                // width as full rows. For example, 4 cells give a second row of 1 tile plus 2
                // spacers.
                repeat(3 - rowCells.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
    // 照片放大浏览
    lightboxIndex?.let { i ->
        val allUris: List<String> = items.mapNotNull { it.thumb?.uri }
        // The index is clamped to the current item range because items can shrink after a removal
        // while the viewer is open. coerceAtLeast(0) keeps the range at 0..0 when items is empty,
        // since coerceIn throws when the maximum is below the minimum.
        MemoirPhotoLightbox(
            photoUris = allUris,
            initialIndex = i.coerceIn(0, (items.size - 1).coerceAtLeast(0)),
            onDismiss = { lightboxIndex = null },
        )
    }
}
