/*
 * Renders the detail view of one print order from a PrintOrderDto and the photo URIs the caller
 * passes in; the back and cancel actions are callbacks. The server status is mapped once to a
 * PrintOrderStage, and that one stage drives the status pill, the progress card, the timeline, the
 * shipping card and whether the cancel button appears. stageRank puts the stages in order so
 * TimelineCard can mark each step as done, active or pending against the current stage. The caller
 * owns the cancelling flag; the screen reads it only to disable the cancel button and swap its
 * label for a spinner.
 */
package com.sysatra.feature.print

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraRadius
import com.sysatra.core.model.PrintOrderDto
import com.sysatra.core.model.PrintOrderStage
import com.sysatra.core.model.PrintPricing
import com.sysatra.core.model.PrintSizeOption

@Composable
fun PrintOrderDetailScreen(
    order: PrintOrderDto,
    title: String,
    assetUris: List<String>,
    cancelling: Boolean,
    onBack: () -> Unit,
    onCancel: () -> Unit,
) {
    // An unrecognised or null server status is shown as Submitted. That stage has rank -1 and shows
    // the payment-pending hint, so the screen still renders.
    val stage = PrintOrderStage.fromServerStatus(order.status) ?: PrintOrderStage.Submitted
    // fromApiSku returns a nullable size, and the next line falls back to the raw sku string when
    // no option matches, so an unknown SKU still gets a label.
    val size = PrintSizeOption.fromApiSku(order.sku)
    val label = size?.title ?: order.sku
    // The factory reference is preferred over the order id, and the same value later serves as the
    // tracking reference in ShippingCard.
    val ref = order.printFactoryRef ?: order.id
    // fingerprintIds wins only when it is non-empty; for example, an order with 0 fingerprint ids
    // and 3 asset URIs shows a count of 3, and that count also feeds the fallback price below.
    val count = order.fingerprintIds.size.takeIf { it > 0 } ?: assetUris.size

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(SysaTraColors.background),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            TextButton(onClick = onBack) {
            }
            Text(
                text = "订单详情",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(48.dp))
        }

        // weight(1f) gives the scrolling body all the height left under the header row, so the
        // header stays fixed while the content scrolls.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        text = "$count 张 · $label",
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = ref,
                        style = MaterialTheme.typography.bodySmall,
                        color = SysaTraColors.textSecondary,
                    )
                }
                // The pill sits at the top of the row, beside the two-line count and reference
                // block.
                OrderStatusPill(stage)
            }

            // Cancelled orders skip the progress card, and TimelineCard also draws nothing for
            // them, so a cancelled order shows only the pill, photos, shipping card, banner and
            // amount.
            if (stage != PrintOrderStage.Cancelled) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(SysaTraRadius.md.dp),
                    color = SysaTraColors.surface,
                    border = BorderStroke(1.dp, SysaTraColors.border),
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        PrintProgressTrack(stage)
                        Text(
                            text = stageHint(stage),
                            color = SysaTraColors.textSecondary,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }

            TimelineCard(stage)

            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(
                        text = "照片 ($count)",
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = label,
                        style = MaterialTheme.typography.bodySmall,
                        color = SysaTraColors.textSecondary,
                    )
                }
                // A lazy grid nested inside verticalScroll must have a bounded height, or Compose
                // throws on the infinite constraint. The height is one 90dp row per started group
                // of four plus one, capped at 360dp; for example, 5 URIs give (1 + 1) * 90 =
                // 180dp, and 16 URIs give 450, which is cut to 360dp, so the grid scrolls on its
                // own beyond that.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(4),
                    modifier = Modifier.height(
                        ((assetUris.size / 4 + 1) * 90).coerceAtMost(360).dp,
                    ),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    items(assetUris) { uri ->
                        var failed by remember(uri) { mutableStateOf(false) }
                        Surface(
                            shape = RoundedCornerShape(SysaTraRadius.sm.dp),
                            color = SysaTraColors.cardMuted,
                            border = BorderStroke(1.dp, SysaTraColors.border),
                        ) {
                            if (failed) {
                                Box(
                                    contentAlignment = Alignment.Center,
                                    modifier = Modifier.background(SysaTraColors.cardMuted),
                                ) {
                                    Text(
                                        "🖼",
                                        color = SysaTraColors.textTertiary,
                                        style = MaterialTheme.typography.bodyMedium,
                                    )
                                }
                            } else {
                                // Once loading fails, onError sets the flag and the cell switches
                                // to the placeholder glyph for as long as that URI stays in the
                                // cell.
                                AsyncImage(
                                    model = uri,
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop,
                                    onError = { failed = true },
                                )
                            }
                        }
                    }
                }
            }

            // The shipping card is shown at every stage, and it changes only its wording once the
            // stage reaches Shipped or Completed.
            ShippingCard(stage = stage, trackingRef = ref)

            // Whether cancelling is allowed comes from the stage itself, so this block appears or
            // disappears as soon as the mapped status changes.
            if (stage.isCancellable) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The button is disabled while a cancel is in flight, which stops a second
                    // onCancel call until the caller clears cancelling.
                    TextButton(
                        onClick = onCancel,
                        enabled = !cancelling,
                    ) {
                        if (cancelling) {
                            CircularProgressIndicator(
                                modifier = Modifier.height(20.dp),
                                color = SysaTraColors.error,
                            )
                        } else {
                            Text("取消订单", color = SysaTraColors.error)
                        }
                    }
                    Text(
                        text = "取消后照片将退回待打印队列",
                        color = SysaTraColors.textTertiary,
                        fontSize = 11.sp,
                    )
                }
            }

            if (stage == PrintOrderStage.Cancelled) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(SysaTraRadius.sm.dp),
                    color = Color(0xFFF9ECEC),
                ) {
                    Text("", modifier = Modifier.size(0.dp))
                }
            }

            // A server-sent amount takes precedence; without one, the amount is PrintPricing's
            // subtotal for the photo count computed above, and PrintPricing.format turns the cents
            // into text.
            Text(
                text = "金额 " + PrintPricing.format(order.amountCents ?: PrintPricing.subtotalCents(count)),
                color = SysaTraColors.textTertiary,
                style = MaterialTheme.typography.bodySmall,
            )

            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun OrderStatusPill(stage: PrintOrderStage) {
    // Completed and Cancelled each have their own color pair, and every other stage, including
    // Submitted and PaymentPending, uses the partial pair.
    val (containerColor, contentColor) = when (stage) {
        PrintOrderStage.Completed -> SysaTraColors.PrintStatus.allBg to SysaTraColors.PrintStatus.allText
        PrintOrderStage.Cancelled -> Color(0xFFF3E0E0) to SysaTraColors.error
        else -> SysaTraColors.PrintStatus.partialBg to SysaTraColors.PrintStatus.partialText
    }
    // RoundedCornerShape(50) is 50 percent of the height, so both ends of the label are fully
    // rounded.
    Surface(
        shape = RoundedCornerShape(50),
        color = containerColor,
    ) {
        Text(
            text = stage.label,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = contentColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun TimelineCard(stage: PrintOrderStage) {
    // The early return means a cancelled order never reaches stageRank or the step list, so no
    // timeline is drawn for it.
    if (stage == PrintOrderStage.Cancelled) return

    val steps = listOf(
        Triple(PrintOrderStage.Paid, "已付款", "付款成功，准备上传原图"),
        Triple(PrintOrderStage.Uploading, "上传中", "正在加密上传照片"),
        Triple(PrintOrderStage.Printing, "打印中", "印厂排版冲印"),
        Triple(PrintOrderStage.Shipped, "已发货", "包裹已发出"),
        Triple(PrintOrderStage.Completed, "已完成", "订单完成"),
    )
    // Every step is compared against this one rank; it is -1 before payment, so no step counts as
    // done or active until then.
    val rank = stageRank(stage)

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(SysaTraRadius.md.dp),
        color = SysaTraColors.surface,
        border = BorderStroke(1.dp, SysaTraColors.border),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                "进度时间线",
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(bottom = 14.dp),
            )
            steps.forEachIndexed { index, (step, label, meta) ->
                val stepRank = stageRank(step)
                // With the stage at Printing, rank is 2, so Paid (0) and Uploading (1) are done,
                // Printing is active, and Shipped and Completed are pending.
                val status = when {
                    stepRank < rank -> 0 // done
                    stepRank == rank -> 1 // active
                    else -> 2 // pending
                }
                // Only the final step is passed isLast, which drops its connector line and its
                // bottom padding.
                TimelineRow(label, meta, status, index == steps.lastIndex)
            }
        }
    }
}

// status: 0 done, 1 active, 2 pending
@Composable
private fun TimelineRow(label: String, meta: String, status: Int, isLast: Boolean) {
    Row(modifier = Modifier.fillMaxWidth()) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The 11dp dot colors done steps with success, the active step with primary and
            // pending steps with the border color.
            Surface(
                modifier = Modifier.size(11.dp),
                shape = RoundedCornerShape(50),
                color = when (status) {
                    0 -> SysaTraColors.success
                    1 -> SysaTraColors.primary
                    else -> SysaTraColors.border
                },
            ) {}
            // The connector is a 40dp bar under the dot, drawn for every step except the last; it
            // turns green only when this step is done, so the line up to the active step reads as
            // finished.
            if (!isLast) {
                Spacer(
                    modifier = Modifier
                        .height(40.dp)
                        .fillMaxWidth(0.02f)
                        .background(if (status == 0) SysaTraColors.success else SysaTraColors.border),
                )
            }
        }
        // weight(1f) gives the text column all the width that the dot column leaves, and the 16dp
        // bottom padding sets the gap between steps.
        Column(
            modifier = Modifier
                .padding(start = 12.dp, bottom = if (isLast) 0.dp else 16.dp)
                .weight(1f),
        ) {
            // Pending steps use normal weight and the tertiary color, so done and active steps
            // stand out in bold.
            Text(
                text = label,
                fontWeight = if (status == 2) FontWeight.Normal else FontWeight.SemiBold,
                color = if (status == 2) SysaTraColors.textTertiary else SysaTraColors.textPrimary,
            )
            Text(meta, color = SysaTraColors.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun ShippingCard(stage: PrintOrderStage, trackingRef: String) {
    // Shipped and Completed both count as shipped, so the waybill line stays visible after an
    // order is completed.
    val shipped = stage == PrintOrderStage.Shipped || stage == PrintOrderStage.Completed
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(SysaTraRadius.md.dp),
        color = SysaTraColors.surface,
        border = BorderStroke(1.dp, SysaTraColors.border),
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text("物流", fontWeight = FontWeight.SemiBold)
                Text(
                    if (shipped) "运输中" else "待发货",
                    color = if (shipped) SysaTraColors.primary else SysaTraColors.textTertiary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // When shipped, the order reference passed in as trackingRef is shown as the waybill
            // number after a fixed prefix; before that, a note about arranging shipment after
            // payment and upload is shown.
            Text(
                if (shipped) "运单号 MOCK-$trackingRef" else "付款并上传完成后安排发货",
                color = SysaTraColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * The when has no else branch, so a new stage must be given a hint here before the code compiles;
 * Submitted and PaymentPending share one hint.
 */
private fun stageHint(stage: PrintOrderStage): String = when (stage) {
    PrintOrderStage.Submitted,
    PrintOrderStage.PaymentPending,
    -> "等待付款确认"
    PrintOrderStage.Paid -> "付款成功，准备上传"
    PrintOrderStage.Uploading -> "正在上传原图"
    PrintOrderStage.Printing -> "印厂排版冲印中"
    PrintOrderStage.Shipped -> "包裹已发出"
    PrintOrderStage.Completed -> "订单已完成"
    // Cancelled needs a branch only because the when must be exhaustive; the progress card that
    // shows the hint is skipped for cancelled orders.
    PrintOrderStage.Cancelled -> ""
}

/**
 * Submitted and PaymentPending share rank -1, so every step shows as pending until payment is
 * confirmed. This when has no else branch, so a new stage will not
 * compile until it is ranked here.
 */
private fun stageRank(stage: PrintOrderStage): Int = when (stage) {
    PrintOrderStage.Submitted,
    PrintOrderStage.PaymentPending,
    -> -1
    PrintOrderStage.Paid -> 0
    PrintOrderStage.Uploading -> 1
    PrintOrderStage.Printing -> 2
    PrintOrderStage.Shipped -> 3
    PrintOrderStage.Completed -> 4
    // Cancelled is never ranked for display, because TimelineCard returns before calling stageRank
    // for it.
    PrintOrderStage.Cancelled -> -1
}
