package com.sysatra.feature.socialpublish.ui.questionnaire

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors

// Small rounded label tinted with the primary color.
@Composable
private fun PreviewChip(label: String) {
    // Clip precedes background so the 12% tint is cut to the rounded shape; padding comes after
    // background so the tint also fills the space around the text.
    Text(
        text = label,
        color = SysaTraColors.primary,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(SysaTraColors.primary.copy(alpha = 0.12f))
            .padding(horizontal = 10.dp, vertical = 6.dp)
    )
}
