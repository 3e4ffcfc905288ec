package com.sysatra.core.design.theme

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

/**
 * A centred dialog window no wider than [maxWidth]. The content draws its own background;
 * tapping outside or pressing back calls [onDismissRequest].
 */
@Composable
fun SysaTraPopup(
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    maxWidth: Dp = 360.dp,
    content: @Composable () -> Unit,
) {
    Dialog(onDismissRequest = onDismissRequest) {
        Box(modifier = modifier.widthIn(max = maxWidth)) {
            content()
        }
    }
}
