/*
 * Draws a 72dp tinted circle holding one uppercase initial taken from a name, and makes the circle
 * tappable only when a click handler is passed.
 */
package com.sysatra.core.design.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors

/**
 * Round avatar showing the first character of [name]; a blank or missing name shows nothing
 * inside the circle. Clickable only when [onClick] is given.
 */
@Composable
fun SysaTraProfileAvatar(
    name: String?,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    // Leading spaces are trimmed first, so " kite " gives "K", while null, "" or "   " give an
    // empty string.
    val initial = name?.trim()?.firstOrNull()?.uppercase().orEmpty()
    // clip comes before background and clickable, so both the fill and the touch ripple stay
    // inside the circle.
    Box(
        modifier = modifier
            .size(72.dp)
            .clip(CircleShape)
            .background(SysaTraColors.primarySubtle)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // An empty initial leaves just the tinted circle.
        Text(
            text = initial,
            color = SysaTraColors.primaryInk,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
