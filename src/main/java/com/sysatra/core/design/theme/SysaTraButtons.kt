package com.sysatra.core.design.theme

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Compact buttons get a narrower horizontal padding; taller ones keep the Material default.
private fun compactContentPadding(heightDp: Int): PaddingValues =
    if (heightDp <= SysaTraButtonSpec.COMPACT_HEIGHT_DP) {
        // Zero vertical padding keeps the label from being squeezed at these heights. For example,
        // INLINE_HEIGHT_DP (36) gets 12 dp sides and nothing above or below.
        PaddingValues(horizontal = 12.dp, vertical = 0.dp)
    } else {
        ButtonDefaults.ContentPadding
    }

@Composable
fun SysaTraPrimaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    heightDp: Int = SysaTraButtonSpec.DEFAULT_HEIGHT_DP,
    fillWidth: Boolean = true,
    content: @Composable () -> Unit
) {
    // The caller's modifier comes first, so its constraints apply before fillMaxWidth and the
    // fixed height. heightDp also picks the content padding.
    Button(
        onClick = onClick,
        modifier = modifier
            .then(if (fillWidth) Modifier.fillMaxWidth() else Modifier)
            .height(heightDp.dp),
        enabled = enabled,
        shape = RoundedCornerShape(SysaTraRadius.md.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = SysaTraColors.primary,
            contentColor = SysaTraColors.surface,
            disabledContainerColor = SysaTraColors.primary.copy(
                alpha = SysaTraButtonSpec.PRIMARY_DISABLED_CONTAINER_ALPHA
            ),
            disabledContentColor = SysaTraColors.surface.copy(
                alpha = SysaTraButtonSpec.PRIMARY_DISABLED_CONTENT_ALPHA
            )
        ),
        contentPadding = compactContentPadding(heightDp)
    ) {
        content()
    }
}

@Composable
fun SysaTraSecondaryOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    heightDp: Int = SysaTraButtonSpec.DEFAULT_HEIGHT_DP,
    fillWidth: Boolean = true,
    content: @Composable () -> Unit
) {
    // Only the content colour is overridden. Border and disabled colours stay at the Material
    // outlined defaults, unlike the primary button's alpha-based disabled colours.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier
            .then(if (fillWidth) Modifier.fillMaxWidth() else Modifier)
            .height(heightDp.dp),
        enabled = enabled,
        shape = RoundedCornerShape(SysaTraRadius.md.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = SysaTraColors.primary
        ),
        contentPadding = compactContentPadding(heightDp)
    ) {
        content()
    }
}
