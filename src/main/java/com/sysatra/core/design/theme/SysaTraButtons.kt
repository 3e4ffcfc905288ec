package com.sysatra.core.design.theme

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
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

// A fixed height unless a minimum height is given, in which case the button may grow.
private fun Modifier.buttonHeight(heightDp: Int, minHeightDp: Int?): Modifier =
    if (minHeightDp != null) heightIn(min = minHeightDp.dp) else height(heightDp.dp)

// While loading, a small spinner in the content colour stands in for the label. Otherwise the
// text slot, if given, comes before the content slot.
@Composable
private fun ButtonLabel(
    loading: Boolean,
    centerText: Boolean,
    text: (@Composable () -> Unit)?,
    content: @Composable () -> Unit,
) {
    if (loading) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = LocalContentColor.current,
            strokeWidth = 2.dp,
        )
    } else if (centerText) {
        text?.invoke()
        content()
    } else {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            text?.invoke()
            content()
        }
    }
}

/**
 * [height] and [fillMaxWidth] are other names for [heightDp] and [fillWidth], and [minHeightDp]
 * for [minHeight]; a minimum height replaces the fixed one. [cornerRadiusPercent] replaces the
 * standard corner radius. The label is [text] and/or [content]; [loading] shows a spinner instead.
 */
@Composable
fun SysaTraPrimaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    heightDp: Int = SysaTraButtonSpec.DEFAULT_HEIGHT_DP,
    fillWidth: Boolean = true,
    height: Int = heightDp,
    fillMaxWidth: Boolean = fillWidth,
    minHeight: Int? = null,
    minHeightDp: Int? = minHeight,
    loading: Boolean = false,
    cornerRadiusPercent: Int? = null,
    text: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit = {}
) {
    // The caller's modifier comes first, so its constraints apply before fillMaxWidth and the
    // fixed height. The height (or minimum height) also picks the content padding.
    Button(
        onClick = onClick,
        modifier = modifier
            .then(if (fillMaxWidth) Modifier.fillMaxWidth() else Modifier)
            .buttonHeight(height, minHeightDp),
        enabled = enabled,
        shape = if (cornerRadiusPercent != null) {
            RoundedCornerShape(cornerRadiusPercent)
        } else {
            RoundedCornerShape(SysaTraRadius.md.dp)
        },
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
        contentPadding = compactContentPadding(minHeightDp ?: height)
    ) {
        ButtonLabel(loading = loading, centerText = true, text = text, content = content)
    }
}

/**
 * A primary button whose label is plain [text].
 */
@Composable
fun SysaTraPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    SysaTraPrimaryButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        loading = loading,
    ) {
        Text(text)
    }
}

/**
 * Takes the same extra names as [SysaTraPrimaryButton]; [centerText] false starts the label at
 * the leading edge instead of centring it.
 */
@Composable
fun SysaTraSecondaryOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    heightDp: Int = SysaTraButtonSpec.DEFAULT_HEIGHT_DP,
    fillWidth: Boolean = true,
    height: Int = heightDp,
    fillMaxWidth: Boolean = fillWidth,
    minHeight: Int? = null,
    minHeightDp: Int? = minHeight,
    loading: Boolean = false,
    centerText: Boolean = true,
    text: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit = {}
) {
    // Only the content colour is overridden. Border and disabled colours stay at the Material
    // outlined defaults, unlike the primary button's alpha-based disabled colours.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier
            .then(if (fillMaxWidth) Modifier.fillMaxWidth() else Modifier)
            .buttonHeight(height, minHeightDp),
        enabled = enabled,
        shape = RoundedCornerShape(SysaTraRadius.md.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = SysaTraColors.primary
        ),
        contentPadding = compactContentPadding(minHeightDp ?: height)
    ) {
        ButtonLabel(loading = loading, centerText = centerText, text = text, content = content)
    }
}
