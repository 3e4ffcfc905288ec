/*
 * Shows a user's print order history, grouped under subtitle headers, as a full-screen page or as
 * a dialog. The screen reads grouped orders from PrintViewModel's state flow and builds one body
 * lambda shared by both layouts. That body shows an empty-state card when no group exists and a
 * scrolling list otherwise. Tapping a row passes only the order id to onOpenOrder, and both
 * layouts' top-bar buttons call onDismiss.
 */
package com.sysatra.feature.print

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.components.SysaTraEmptyStateCard
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraRadius

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrintOrderHistoryScreen(
    onDismiss: () -> Unit,
    onOpenOrder: (String) -> Unit,
    fullScreen: Boolean = false,
    model: PrintViewModel = hiltViewModel(),
) {
    // Collection follows the lifecycle, so the list recomposes whenever the view model emits new
    // groups and stops updating while the screen is not at least started.
    val groups by model.orderHistoryGroups.collectAsStateWithLifecycle()
    // Shared body, shown either in a full-screen scaffold or inside a dialog.
    val content: @Composable (Modifier) -> Unit = { modifier ->
        if (groups.isEmpty()) {
            // The extra top inset applies only full screen; in the dialog the scaffold padding
            // alone positions the card.
            SysaTraEmptyStateCard(
                icon = "📦",
                title = "暂无订单记录",
                subtitle = "提交冲印订单后会显示在这里",
                modifier = modifier.fillMaxSize().padding(top = if (fullScreen) 48.dp else 0.dp),
            )
        } else {
            LazyColumn(
                modifier = modifier.fillMaxSize().padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Each group adds one header item followed by its orders, so a group with three
                // orders yields four list items in this order.
                groups.forEach { group ->
                    item {
                        Text(
                            group.subtitle,
                            color = SysaTraColors.textSecondary,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(vertical = 8.dp),
                        )
                    }
                    // Keys must be unique across the whole LazyColumn, so an order id repeated in
                    // two groups would fail at runtime; header items are unkeyed and rely on
                    // position.
                    items(group.orders, key = { it.id }) { order ->
                        OrderHistoryRow(order, onClick = { onOpenOrder(order.id) })
                    }
                }
            }
        }
    }
    if (fullScreen) {
        Scaffold(
            topBar = { TopAppBar(title = {}, navigationIcon = { IconButton(onClick = onDismiss) { Text("返回") } }) },
            containerColor = SysaTraColors.background,
        ) { padding -> content(Modifier.padding(padding)) }
    } else {
        // Turning off the platform default width lets the dialog's scaffold use the full window
        // width instead of the narrow standard dialog width.
        Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Scaffold(
                topBar = { TopAppBar(title = {}, navigationIcon = { IconButton(onClick = onDismiss) { Text("关闭") } }) },
                containerColor = SysaTraColors.background,
            ) { padding -> content(Modifier.padding(padding)) }
        }
    }
}

@Composable
private fun OrderHistoryRow(order: OrderHistoryDisplayItem, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(SysaTraRadius.md),
        color = SysaTraColors.surface,
    ) {
        // Top alignment keeps the emoji and amount level with the title when the middle column
        // grows to three lines.
        Row(modifier = Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            Text(order.thumbEmoji, fontSize = 24.sp)
            // The weight makes the text column take all width left after the emoji and amount, so
            // the amount stays right-aligned.
            Column(modifier = Modifier.weight(1f)) {
                // The title is clipped to one line, while the date, member and status lines may
                // wrap.
                Text(order.title, fontWeight = FontWeight.SemiBold, maxLines = 1)
                Text("${order.dateLabel} · ${order.memberName}", color = SysaTraColors.textSecondary, fontSize = 12.sp)
                Text(order.statusLabel, color = SysaTraColors.primary, fontSize = 12.sp)
            }
            Text(order.amount, fontWeight = FontWeight.SemiBold)
        }
    }
}
