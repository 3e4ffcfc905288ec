/*
 * Two centred placeholders for lists or results with nothing to show. The card variant takes its
 * emoji and text as strings, folds the alias parameters into one glyph and one message, and places
 * them on a full-width white surface. The other variant takes its icon as a composable slot and
 * draws it inside a tinted circle. Both stack their parts in a column with 8dp gaps and drop any
 * secondary part that is null or blank, so nothing empty takes up a gap.
 */
package com.sysatra.core.design.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraRadius

/**
 * A white card for an empty list: an emoji [icon], a [title] and an optional [message], centred.
 *
 * Screens name the slots differently: [emoji] is another name for [icon], and [body],
 * [description] and [subtitle] for [message].
 */
@Composable
fun SysaTraEmptyStateCard(
    icon: String? = null,
    title: String,
    message: String? = null,
    modifier: Modifier = Modifier,
    emoji: String? = null,
    body: String? = null,
    description: String? = null,
    subtitle: String? = null,
) {
    // The first non-null value wins, so icon beats emoji. An icon of "" is still non-null, so it
    // is chosen, and the check below then shows no glyph at all.
    val glyph = icon ?: emoji
    // This takes the first non-null of the four, in this order. With message null and body "No
    // photos yet", the card shows "No photos yet".
    val text = message ?: body ?: description ?: subtitle
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(SysaTraRadius.lg.dp),
        color = SysaTraColors.surface,
    ) {
        // spacedBy puts gaps only between children that are actually drawn, so a skipped glyph or
        // message leaves no extra space.
        Column(
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Skips null, empty and whitespace-only glyphs.
            if (!glyph.isNullOrBlank()) {
                Text(text = glyph, fontSize = 36.sp)
            }
            Text(
                text = title,
                color = SysaTraColors.textPrimary,
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center,
            )
            if (!text.isNullOrBlank()) {
                Text(
                    text = text,
                    color = SysaTraColors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * An empty or result state without a card: an optional [icon] in a tinted circle, then the
 * [title] and [description], centred. [icon] receives the modifier that sizes it to
 * [iconInnerSize].
 */
@Composable
fun SysaTraEmptyState(
    icon: (@Composable (Modifier) -> Unit)?,
    title: String,
    description: String,
    modifier: Modifier = Modifier,
    iconContainerSize: Dp = 64.dp,
    iconInnerSize: Dp = 32.dp,
    titleStyle: TextStyle = MaterialTheme.typography.titleMedium,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // With no icon, the tinted circle is left out entirely and the title comes first.
        if (icon != null) {
            Box(
                modifier = Modifier
                    .size(iconContainerSize)
                    .background(SysaTraColors.primarySubtle, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // With the defaults, the 32dp icon sits in a 64dp circle, leaving a 16dp tinted
                // ring on each side.
                icon(Modifier.size(iconInnerSize))
            }
        }
        Text(
            text = title,
            color = SysaTraColors.textPrimary,
            style = titleStyle,
            textAlign = TextAlign.Center,
        )
        // description cannot be null here, so only a blank string hides the second line.
        if (description.isNotBlank()) {
            Text(
                text = description,
                color = SysaTraColors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
        }
    }
}
