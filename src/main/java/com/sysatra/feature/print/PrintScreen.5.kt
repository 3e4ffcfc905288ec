package com.sysatra.feature.print

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.common.PhotoGridThumbnail

/**
 * Lays photos out five per row in square cells, each with a print-count badge at the bottom right
 * and a date label at the bottom left. An empty list renders an empty column.
 */
@Composable
private fun PrintedPhotoGrid(photos: List<com.sysatra.feature.print.PrintedPhotoItem>) {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // This 5 must match the 5 in the filler loop below, or short rows get the wrong cell
        // width.
        photos.chunked(5).forEach { rowItems ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                // weight(1f) before aspectRatio(1f) makes each cell a fifth of the row, minus
                // spacing, and as tall as it is wide.
                rowItems.forEach { photo ->
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f),
                        contentAlignment = Alignment.TopStart
                    ) {
                        PhotoGridThumbnail(
                            mediaId = photo.uri,
                            onClick = null,
                            modifier = Modifier.fillMaxSize(),
                            targetSize = 160
                        )
                        // 인화 횟수 뱃지 (우하단)
                        Surface(
                            modifier = Modifier
                                .align(Alignment.BottomEnd)
                                .padding(3.dp),
                            shape = RoundedCornerShape(4.dp),
                            color = SysaTraColors.success
                        ) {
                            // Any count of 1 or less, including 0, shows a check mark; only counts
                            // above 1 show a multiplier, e.g. 3 gives "×3".
                            val badgeText = if (photo.printCount > 1) "×${photo.printCount}" else "✓"
                            Text(
                                text = badgeText,
                                modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
                                color = SysaTraColors.surface,
                                fontSize = 9.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                        // 날짜 라벨 (좌하단)
                        Text(
                            text = photo.dateLabel,
                            modifier = Modifier
                                .align(Alignment.BottomStart)
                                .padding(3.dp)
                                .background(
                                    color = SysaTraColors.textPrimary.copy(alpha = 0.65f),
                                    shape = RoundedCornerShape(3.dp)
                                )
                                .padding(horizontal = 3.dp, vertical = 1.dp),
                            color = SysaTraColors.surface,
                            fontSize = 8.sp
                        )
                    }
                }
                // 빈 슬롯 채우기
                repeat(5 - rowItems.size) {
                    // Spacers fill the empty slots so a short last row keeps full-row cell widths.
                    // For example, 7 photos give a second row of 2 cells and 3 spacers; without
                    // the spacers those 2 cells would stretch across the row.
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}
