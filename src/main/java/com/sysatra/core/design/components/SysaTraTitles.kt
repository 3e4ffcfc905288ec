package com.sysatra.core.design.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors

/**
 * Large page title for tab screens that have no top app bar.
 */
@Composable
fun SysaTraScreenTitle(
    title: String,
    modifier: Modifier = Modifier,
) {
    Text(
        text = title,
        modifier = modifier.padding(horizontal = 20.dp, vertical = 8.dp),
        color = SysaTraColors.textPrimary,
        style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.SemiBold),
    )
}

/**
 * Small label above a section of a list. It adds no padding of its own.
 */
@Composable
fun SysaTraSectionLabel(
    text: String,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        modifier = modifier,
        color = SysaTraColors.textSecondary,
        style = MaterialTheme.typography.labelMedium,
    )
}
