/*
 * Holds fixed composable lambdas for an order detail screen: a back label, a notice for a
 * cancelled order and an empty slot filler. Each is created once, so every use gets the same
 * instance.
 */
package com.sysatra.feature.print

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors

// Generated ComposableSingletons helper.
internal object ComposableSingletonsPrintOrderDetailScreenKt {

    @JvmField
    val BackButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text("返回", color = SysaTraColors.primary)
    }

    @JvmField
    val CancelledNotice: @Composable () -> Unit = @Composable {
        Text(
            "订单已取消，照片已退回待打印",
            Modifier.padding(12.dp),
            color = SysaTraColors.textSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    @JvmField
    val PlaceholderContent: @Composable () -> Unit = @Composable {
    }
}
