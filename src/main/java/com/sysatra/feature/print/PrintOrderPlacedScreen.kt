/*
 * Shows a centred confirmation screen after a print order is placed. It has a circular print icon,
 * a bold success title, a line with the photo count and a small reference line, followed by two
 * stacked buttons. The screen holds no state of its own. The caller supplies the order, the count
 * and both callbacks, and each button only invokes its callback.
 */
package com.sysatra.feature.print

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.design.theme.SysaTraSecondaryOutlinedButton
import com.sysatra.core.model.PrintOrderDto

/**
 * count is rendered exactly as passed and is never compared with the order's contents, so the
 * caller decides which number the message shows.
 */
@Composable
fun PrintOrderPlacedScreen(
    order: PrintOrderDto,
    count: Int,
    onViewProgress: () -> Unit,
    onDone: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(SysaTraColors.background)
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A fixed 76dp circle filled with the print-status background colour frames the icon.
        Surface(
            modifier = Modifier.size(76.dp),
            shape = CircleShape,
            color = SysaTraColors.PrintStatus.allBg,
        ) {
            // A null contentDescription marks the icon as decorative for accessibility services.
            // The 18dp padding inside the 76dp circle leaves a 40dp area for the glyph.
            Icon(
                imageVector = Icons.Outlined.Print,
                contentDescription = null,
                modifier = Modifier.padding(18.dp),
                tint = SysaTraColors.PrintStatus.complete,
            )
        }
        Spacer(Modifier.height(20.dp))
        Text("下单成功", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(
            "$count 张照片已进入冲印流程",
            modifier = Modifier.padding(top = 8.dp),
            color = SysaTraColors.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Shows printFactoryRef when present and falls back to the order id when it is null, so
        // this line always has text.
        Text(
            order.printFactoryRef ?: order.id,
            modifier = Modifier.padding(top = 4.dp),
            color = SysaTraColors.textTertiary,
            style = MaterialTheme.typography.bodySmall,
        )
        // The larger 32dp gap separates the text block from the buttons. The 12dp gap below keeps
        // the two buttons visually grouped.
        Spacer(Modifier.height(32.dp))
        SysaTraPrimaryButton(onClick = onViewProgress) { Text("查看冲印进度") }
        Spacer(Modifier.height(12.dp))
        SysaTraSecondaryOutlinedButton(onClick = onDone) { Text("完成") }
    }
}
