package com.sysatra.core.design.components

import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.sysatra.core.design.theme.SysaTraIcons

/** Icons that screens ask for by name. */
enum class SysaTraIconName {
    Back,
}

/**
 * Draws the icon for [name] from [SysaTraIcons], tinted with the surrounding content colour
 * unless [tint] is given.
 */
@Composable
fun SysaTraIcon(
    name: SysaTraIconName,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    val imageVector = when (name) {
        SysaTraIconName.Back -> SysaTraIcons.back
    }
    Icon(
        imageVector = imageVector,
        contentDescription = contentDescription,
        modifier = modifier,
        tint = tint,
    )
}
