package com.sysatra.feature.print

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import com.sysatra.core.design.theme.SysaTraRadius
import com.sysatra.core.model.PrintOrderDto
import com.sysatra.core.model.PrintOrderStage
import com.sysatra.core.model.PrintSizeOption
import com.sysatra.feature.common.PhotoGridThumbnail

/** 进行中列表项 */
@Composable
private fun InProgressOrderCard(
    dto: PrintOrderDto,
    thumbnail: String?,
    headline: String,
    onClick: () -> Unit,
) {
    // A missing or unrecognised server status falls back to PaymentPending, so the card always has
    // a stage label and a track position.
    val stage = PrintOrderStage.fromServerStatus(dto.status) ?: PrintOrderStage.PaymentPending
    // An unknown SKU shows the raw SKU string instead of a title.
    val sizeTitle = PrintSizeOption.fromApiSku(dto.sku)?.title ?: dto.sku
    val photoCount = dto.fingerprintIds.size.takeIf { it > 0 } ?: 0

    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(SysaTraRadius.md.dp),
        color = SysaTraColors.surface,
        border = BorderStroke(1.dp, SysaTraColors.border),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Without a thumbnail, a 44×44 placeholder of the same size keeps the text column
                // aligned from card to card.
                if (thumbnail != null) {
                    PhotoGridThumbnail(thumbnail, null, Modifier.height(44.dp).aspectRatio(1f), 132)
                } else {
                    Box(
                        Modifier.height(44.dp).aspectRatio(1f)
                            .background(SysaTraColors.border, RoundedCornerShape(6.dp)),
                    )
                }
                // The text column takes the leftover width, which pushes the status pill to the
                // end of the row.
                Column(Modifier.weight(1f)) {
                    Text(
                        text = headline,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                    Text(
                        text = "$photoCount 张 · $sizeTitle",
                        color = SysaTraColors.textSecondary,
                        fontSize = 11.sp,
                    )
                }
                // Rounding at 50 percent turns the pill's short ends into semicircles. The partial
                // colours are used for every stage.
                Surface(
                    shape = RoundedCornerShape(percent = 50),
                    color = SysaTraColors.PrintStatus.partialBg,
                ) {
                    Text(
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                        text = stage.label,
                        color = SysaTraColors.PrintStatus.partialText,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            // Labels are hidden here because the pill above already names the stage.
            PrintProgressTrack(currentStage = stage, showLabels = false)
        }
    }
}
