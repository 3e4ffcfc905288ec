/*
 * Draws a full-width, rounded, tinted banner that shows a warning-coloured no-wifi icon followed
 * by a message line. Callers can replace the default message, and any modifier they pass gets
 * fillMaxWidth appended.
 */
package com.sysatra.core.design.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.WifiOff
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

@Composable
/**
 * 离线提示横幅，带无网络图标，提示用户当前没有网络连接。
 */
fun OfflineBanner(
    text: String = "当前无网络连接，登录需要联网",
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        // 使用 10dp 圆角
        shape = RoundedCornerShape(10.dp),
        color = SysaTraColors.secondarySubtle,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null contentDescription leaves the icon out for screen readers, so the Text alone
            // carries the message.
            Icon(
                imageVector = Icons.Outlined.WifiOff,
                contentDescription = null,
                tint = SysaTraColors.warning
            )
            // The 10dp start padding is the gap between the icon and the text. A long message
            // wraps within the width left after the icon.
            Text(
                text = text,
                modifier = Modifier.padding(start = 10.dp),
                color = SysaTraColors.textPrimary,
                style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Medium),
            )
            // The Row measures the weighted Spacer last, so it takes only the width left after the
            // icon and the text.
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}
