/*
 * Renders the full-screen order confirmation for a print job: a top bar, a scrollable body with
 * the photo preview, address card, payment channel and price breakdown, and a fixed bottom bar
 * with the pay button. Prices are computed from PrintPricing using the payload's photo count and
 * size. They are passed down to PriceBreakdown and reused in the pay button label, so both show
 * the same total. The caller owns the loading flag and both callbacks. While loading, cancel and
 * pay are disabled and a dimmed overlay with a spinner is drawn over the content.
 */
package com.sysatra.feature.print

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
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.BorderStroke
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.design.theme.SysaTraRadius
import com.sysatra.core.model.PrintPricing
import com.sysatra.feature.common.PhotoGridThumbnail

/**
 * 确认/付款页。
 *
 * 区块：
 * 1. 选片数量 + 格子预览
 * 2. 收货地址（mock）
 * 3. 支付方式（mock）
 * 4. 价格明细（小计 + 运费 + 首单减免 + 合计）
 * 5. 底部固定 CTA（去支付）
 */
@Composable
fun PrintPaymentSheet(
    payload: PrintPaymentPayload,
    address: MockShippingAddress,
    loading: Boolean,
    onDismiss: () -> Unit,
    onPay: () -> Unit,
) {
    // The selected channel is local UI state kept across recompositions by remember. Only the
    // single mock row exists, so the row both compares against and sets this same value.
    var channel by remember { mutableStateOf("mock") } // 默认 mock

    // The Box stacks its children, so the loading overlay declared after the Column draws on top
    // of it.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(SysaTraColors.background),
        ) {
            // ── 顶栏
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Cancel is disabled while loading, so onDismiss cannot fire while a payment is in
                // progress.
                TextButton(onClick = onDismiss, enabled = !loading) { Text("取消") }
                Text("确认付款", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                // This fixed 48dp placeholder gives SpaceBetween a third item on the right,
                // keeping the title between the cancel button and an empty slot of similar width.
                Spacer(Modifier.size(48.dp))
            }

            // 首单减免按适用计算
            val subtotalCents = PrintPricing.subtotalCents(payload.photoCount, payload.size)
            val shippingCents = PrintPricing.shippingCents(payload.photoCount, payload.size)
            // The discount and the total both get the same literal true flag (first argument here,
            // last in totalCents). The displayed discount row and the total are therefore computed
            // under the same assumption.
            val discountCents = PrintPricing.discountCents(true, payload.photoCount, payload.size)
            val totalCents = PrintPricing.totalCents(payload.photoCount, payload.size, true)

            // ── 内容（可滚动）
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // 选片数量 + 预览
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    Text(
                        "${payload.photoCount} 张照片",
                        fontWeight = FontWeight.SemiBold,
                    )
                    // 格子预览，超出部分以 "+N" 显示
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each preview URI gets one 56dp thumbnail. The row scrolls horizontally,
                        // so any number of previews fits.
                        payload.previewUris.forEach { uri ->
                            PhotoGridThumbnail(uri, null, Modifier.size(56.dp), 168)
                        }
                        // This counts the photos without a preview. For example, 10 photos with 4
                        // preview URIs gives 6 and shows a "+6" tile. A zero or negative
                        // difference shows no tile.
                        val overflow = payload.photoCount - payload.previewUris.size
                        if (overflow > 0) {
                            Surface(
                                modifier = Modifier.size(56.dp),
                                shape = RoundedCornerShape(8.dp),
                                color = SysaTraColors.border.copy(alpha = 0.4f),
                            ) {
                                Box(contentAlignment = Alignment.Center) {
                                    Text("+$overflow", color = SysaTraColors.textSecondary)
                                }
                            }
                        }
                    }
                }

                // 收货地址（mock）
                AddressSummary(address)

                // 支付方式
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    Text("支付方式", style = MaterialTheme.typography.bodySmall, color = SysaTraColors.textSecondary)
                    // The row is selected when channel equals "mock", and tapping it sets the same
                    // value again.
                    PaymentChannelRow(label = "模拟支付（M9）", selected = channel == "mock") { channel = "mock" }
                }

                // 价格明细
                PriceBreakdown(
                    subtotalCents = subtotalCents,
                    shippingCents = shippingCents,
                    discountCents = discountCents,
                    totalCents = totalCents,
                    sizeTitle = payload.size.title,
                    photoCount = payload.photoCount,
                )

                Spacer(Modifier.height(80.dp)) // 给底部 CTA 留位
            }

            // ── 底部固定 CTA（去支付）
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(SysaTraColors.surface)
                    .padding(horizontal = 24.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Repeats the count and size title beside the button, so they stay visible while
                // the body scrolls.
                Text(
                    "${payload.photoCount} 张 · ${payload.size.title}",
                    style = MaterialTheme.typography.bodySmall,
                    color = SysaTraColors.textSecondary,
                )
                // Paying needs at least one photo and no request in progress. With 0 photos the
                // button stays disabled even though a total is still shown.
                SysaTraPrimaryButton(onClick = onPay, enabled = !loading && payload.photoCount > 0) {
                    // Uses the same totalCents as the breakdown's 合计 row, so the button label and
                    // the breakdown agree.
                    Text("去支付 · ${PrintPricing.format(totalCents)}")
                }
            }
        }

        // 加载态 overlay
        if (loading) {
            // The overlay fills the Box with a 25% black scrim and centres an elevated card
            // holding the spinner. The buttons underneath are disabled separately through the
            // loading flag.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.25f)),
                contentAlignment = Alignment.Center,
            ) {
                Surface(
                    shape = RoundedCornerShape(SysaTraRadius.lg.dp),
                    color = SysaTraColors.surface,
                    shadowElevation = 20.dp,
                ) { CircularProgressIndicator(Modifier.padding(24.dp), color = SysaTraColors.primary) }
            }
        }
    }
}

// 收货地址卡
@Composable
private fun AddressSummary(address: MockShippingAddress) {
    // A bordered card with the name and phone on one line and the one-line address below. The
    // location icon is decorative, with a null contentDescription.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(SysaTraRadius.md.dp),
        color = SysaTraColors.surface,
        border = BorderStroke(1.dp, SysaTraColors.border),
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Icon(Icons.Default.LocationOn, contentDescription = null, tint = SysaTraColors.secondary)
            Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Text(address.recipientName, fontWeight = FontWeight.Medium)
                    Text(address.phone, style = MaterialTheme.typography.bodySmall, color = SysaTraColors.textSecondary)
                }
                Text(
                    address.oneLine,
                    style = MaterialTheme.typography.bodySmall,
                    color = SysaTraColors.textSecondary,
                )
            }
        }
    }
}

@Composable
private fun PaymentChannelRow(label: String, selected: Boolean, onClick: () -> Unit) {
    // The whole card is clickable through Surface's onClick. Selection is shown by a 1.5dp primary
    // border instead of the 1dp default, plus the filled dot at the end.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(SysaTraRadius.md.dp),
        color = SysaTraColors.surface,
        border = BorderStroke(
            width = if (selected) 1.5.dp else 1.dp,
            color = if (selected) SysaTraColors.primary else SysaTraColors.border,
        ),
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.ShoppingCart, contentDescription = null, tint = SysaTraColors.secondary)
            // weight(1f) lets the label take the remaining width, pushing the dot indicator to the
            // right edge.
            Text(label, modifier = Modifier.weight(1f), fontWeight = FontWeight.Medium)
            Text(if (selected) "●" else "○", color = if (selected) SysaTraColors.primary else SysaTraColors.textTertiary)
        }
    }
}

@Composable
private fun PriceBreakdown(
    subtotalCents: Int,
    shippingCents: Int,
    discountCents: Int,
    totalCents: Int,
    sizeTitle: String,
    photoCount: Int,
) {
    // Rows are separated by dividers. The discount row and its divider appear only when
    // discountCents is positive, so a zero discount leaves just subtotal, shipping and total.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(SysaTraRadius.md.dp),
        color = SysaTraColors.surface,
        border = BorderStroke(1.dp, SysaTraColors.border),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            PriceRow(label = "小计（$sizeTitle × $photoCount）", value = PrintPricing.format(subtotalCents))
            HorizontalDivider(color = SysaTraColors.border)
            // Zero shipping shows the 免运费 text in the success colour instead of a formatted zero
            // amount. Any other value passes null, so PriceRow falls back to its default colour.
            PriceRow(
                label = "运费",
                value = if (shippingCents == 0) "免运费" else PrintPricing.format(shippingCents),
                color = if (shippingCents == 0) SysaTraColors.success else null,
            )
            if (discountCents > 0) {
                HorizontalDivider(color = SysaTraColors.border)
                // The value is prefixed with a minus sign (U+2212) and drawn in the error colour.
                // discountCents itself is positive here, as checked above.
                PriceRow(label = "首单立减", value = "−${PrintPricing.format(discountCents)}", color = SysaTraColors.error)
            }
            HorizontalDivider(color = SysaTraColors.border)
            // Only the total row sets bold, giving it larger padding and a 20sp value.
            PriceRow(label = "合计", value = PrintPricing.format(totalCents), bold = true)
        }
    }
}

@Composable
private fun PriceRow(label: String, value: String, color: Color? = null, bold: Boolean = false) {
    // Bold marks the total row: 10dp vertical padding instead of 8dp, a SemiBold label in the
    // primary text colour, and a Bold 20sp value. Other rows use the secondary label colour and
    // 14sp values.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = if (bold) 10.dp else 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            label,
            fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
            color = if (bold) SysaTraColors.textPrimary else SysaTraColors.textSecondary,
        )
        // A null color falls back to the primary text colour. Only callers that pass a colour,
        // such as the shipping and discount rows, override it.
        Text(
            value,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
            fontSize = if (bold) 20.sp else 14.sp,
            color = color ?: SysaTraColors.textPrimary,
        )
    }
}
