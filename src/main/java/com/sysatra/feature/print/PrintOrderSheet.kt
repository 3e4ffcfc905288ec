/*
 * Builds a full-screen print order confirmation for one photo batch. It has a top bar, a scrolling
 * body with size chips, a thumbnail preview and a shipping address card, and a fixed footer with a
 * price summary and a continue button. The selected size and address are held as remembered state
 * inside PrintOrderSheet and passed down to the private helpers, whose taps write back to that
 * state. Each recomposition recomputes the footer total from PrintPricing. The continue button
 * passes the current size and address to onProceedToPayment.
 */
package com.sysatra.feature.print

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.sysatra.core.design.components.SysaTraCapsuleChip
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.design.theme.SysaTraRadius
import com.sysatra.core.model.PrintPricing
import com.sysatra.core.model.PrintSizeOption
import com.sysatra.feature.common.PhotoGridThumbnail

/**
 * The sheet keeps its own size and address state, so a caller only supplies the batch and the two
 * callbacks. It learns the final choices only through onProceedToPayment.
 */
@Composable
fun PrintOrderSheet(
    batch: PrintBatch,
    onDismiss: () -> Unit,
    onProceedToPayment: (PrintSizeOption, MockShippingAddress) -> Unit,
) {
    // remember has no key, so this choice survives recompositions even when a different batch is
    // passed in. It is not kept across activity recreation.
    var sizeOption by remember { mutableStateOf(PrintSizeOption.SixInch) }
    // The address starts from MockShippingAddress.default(). The address card and the continue
    // button both read isComplete from this value.
    var shipping by remember { mutableStateOf(MockShippingAddress.default()) }
    // The count comes from batch.count rather than from the asset list, so the headline, preview
    // overflow and price all use this number even if it differs from assets.size.
    val photoCount = batch.count

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(SysaTraColors.background),
    ) {
        // Top bar
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onDismiss) {}
            Text(
                text = "确认冲印 · 批次 ${batch.index}",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.size(48.dp))
        }

        // weight(1f) gives this column only the height left over after the top bar and footer,
        // which keeps the footer pinned while this part scrolls. Padding comes after
        // verticalScroll, so it applies inside the scrolled content.
        Column(
            modifier =
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Text(
                text = "$photoCount 张待打印",
                color = SysaTraColors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )

            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // There is one chip per enum entry, in declaration order. A tap replaces
                // sizeOption, which recomposes the chips' selected flags and the footer total.
                PrintSizeOption.entries.forEach { option ->
                    SysaTraCapsuleChip(
                        title = option.title,
                        selected = sizeOption == option,
                        onClick = { sizeOption = option },
                    )
                }
            }

            // Only the URIs are passed on. The separate count lets the strip show how many photos
            // lack a thumbnail.
            PhotoPreviewStrip(batch.assets.map { it.uri }, photoCount)

            MockAddressRow(
                shipping,
                onClick = {
                    // 一键填入模拟地址
                    shipping =
                        shipping.copy(
                            recipientName = if (shipping.recipientName.isBlank()) "张三" else shipping.recipientName,
                            phone = if (shipping.phone.isBlank()) "138****8888" else shipping.phone,
                            oneLine = if (shipping.oneLine.isBlank()) "广东省广州市天河区体育东路 114 号" else shipping.oneLine,
                        )
                },
            )

            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(SysaTraRadius.md.dp),
                color = SysaTraColors.surface,
            ) {
                Column(
                    modifier = Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {}
            }

            // The trailing 80dp adds extra scroll room below the last card, above the footer.
            Spacer(Modifier.height(80.dp))
        }

        // The total is recomputed from photoCount and sizeOption on every recomposition, so it
        // follows chip changes immediately.
        val totalCents = PrintPricing.totalCents(photoCount, sizeOption, true)
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(SysaTraColors.surface)
                    .padding(horizontal = 24.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = "已选 $photoCount 张 · ${sizeOption.title} · ${PrintPricing.format(300)}/张",
                color = SysaTraColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            // The lambda reads sizeOption and shipping when it is clicked, so it always sends the
            // latest selection. The button stays disabled for an empty batch or while isComplete
            // is false.
            SysaTraPrimaryButton(
                onClick = { onProceedToPayment(sizeOption, shipping) },
                enabled = photoCount > 0 && shipping.isComplete,
            ) {
                Text("继续 · ${PrintPricing.format(totalCents)}")
            }
        }
    }
}

/**
 * Shows at most six 56dp thumbnails, followed by a "+N" tile for the remainder. For example, count
 * 10 with 8 URIs gives 6 thumbnails and "+4". With count 3 and 3 URIs there is no tile. If count
 * is smaller than the number shown, there is no tile either.
 */
@Composable
private fun PhotoPreviewStrip(
    uris: List<String>,
    count: Int,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("照片预览", fontWeight = FontWeight.SemiBold)
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            uris.take(6).forEach { uri ->
                PhotoGridThumbnail(uri, null, Modifier.size(56.dp), 168)
            }
            // The comparison uses the number of thumbnails actually drawn, not uris.size. This
            // keeps the "+N" figure equal to count minus what is visible.
            if (count > uris.take(6).size) {
                Surface(
                    modifier = Modifier.size(56.dp),
                    shape = RoundedCornerShape(8.dp),
                    color = SysaTraColors.border.copy(alpha = 0.4f),
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Text("+${count - uris.take(6).size}", color = SysaTraColors.textSecondary)
                    }
                }
            }
        }
    }
}

/**
 * The whole card is one click target. The border switches to a half-transparent primary color
 * while the address is incomplete, marking it as the step still needed before continuing.
 */
@Composable
private fun MockAddressRow(
    shipping: MockShippingAddress,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(SysaTraRadius.md.dp),
        color = SysaTraColors.surface,
        border =
            BorderStroke(
                1.dp,
                if (shipping.isComplete) SysaTraColors.border else SysaTraColors.primary.copy(alpha = 0.5f),
            ),
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.LocationOn, contentDescription = null, tint = SysaTraColors.secondary)
            // A complete address shows name, phone and address line. Otherwise a prompt invites a
            // tap, which the sheet handles by filling the blank fields.
            if (shipping.isComplete) {
                Column {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        Text(shipping.recipientName, fontWeight = FontWeight.Medium)
                        Text(shipping.phone, color = SysaTraColors.textSecondary, style = MaterialTheme.typography.bodySmall)
                    }
                    // The address line is capped at two lines, so a long address cannot grow the
                    // card indefinitely.
                    Text(
                        shipping.oneLine,
                        color = SysaTraColors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2,
                    )
                }
            } else {
                Column {
                    Text("添加收货地址", color = SysaTraColors.primary, fontWeight = FontWeight.Medium)
                    Text("点击填写 Mock 地址", color = SysaTraColors.textSecondary, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
