/*
 * Draws a rounded, bordered multi-line text box for describing an AI album, with a length counter
 * right-aligned below it. The caller owns the text: every edit goes through
 * AIAlbumDescriptionPolicy.truncate before onValueChange, so the reported value never exceeds 50
 * characters. The counter and its color are derived from the value the caller passes back in.
 */
package com.sysatra.feature.albums

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraRadius

@Composable
fun AIAlbumDescribeField(
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(SysaTraRadius.md.dp)
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 120.dp)
                .background(SysaTraColors.surface, shape)
                .border(1.dp, SysaTraColors.border, shape)
                .padding(12.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            BasicTextField(
                value = value,
                onValueChange = { onValueChange(AIAlbumDescriptionPolicy.truncate(it)) },
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                readOnly = false,
                textStyle = MaterialTheme.typography.bodyLarge.copy(color = SysaTraColors.textPrimary),
                singleLine = false,
                cursorBrush = SolidColor(SysaTraColors.primary),
            )
        }
        Text(
            text = "${value.length}/50",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp),
            color = if (value.length >= 50) SysaTraColors.warning else SysaTraColors.textTertiary,
            textAlign = TextAlign.End,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
