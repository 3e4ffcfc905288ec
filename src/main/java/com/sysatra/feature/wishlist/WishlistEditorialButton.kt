package com.sysatra.feature.wishlist

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.sysatra.core.design.theme.SysaTraColors

/** How an editorial button is drawn: filled, outlined, or filled as the selected choice. */
internal enum class EditorialButtonStyle { PRIMARY, SECONDARY, SELECTED }

@Composable
internal fun WishlistEditorialButton(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    style: EditorialButtonStyle = EditorialButtonStyle.PRIMARY,
) {
    when (style) {
        EditorialButtonStyle.SECONDARY -> OutlinedButton(onClick = onClick, modifier = modifier, enabled = enabled) {
            Text(title)
        }
        else -> Button(
            onClick = onClick,
            modifier = modifier,
            enabled = enabled,
            colors = ButtonDefaults.buttonColors(containerColor = SysaTraColors.brandPrimary),
        ) {
            Text(title)
        }
    }
}
