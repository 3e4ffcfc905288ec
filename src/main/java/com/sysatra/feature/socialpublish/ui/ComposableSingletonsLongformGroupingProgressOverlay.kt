/*
 * Holds the grouping progress overlay's two text renderers as lambda instances created once with
 * the object. Each fits AnimatedContent's content lambda, so a new String target animates from the
 * old text to the new one.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import com.sysatra.core.design.theme.SysaTraColors

/** [LongformGroupingProgressOverlay] 内 AnimatedContent 插值。 */
internal object ComposableSingletonsLongformGroupingProgressOverlay {
    /**
     * The title uses exactly the same semibold primary bodyMedium styling as the generation
     * overlay's title.
     */
    val titleText: @Composable AnimatedContentScope.(String) -> Unit =
        @Composable { text ->
            Text(
                text = text,
                color = SysaTraColors.textPrimary,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

    /**
     * Lighter than the title: secondary colour, the smaller bodySmall style and no weight
     * override.
     */
    val detailText: @Composable AnimatedContentScope.(String) -> Unit =
        @Composable { text ->
            Text(
                text = text,
                color = SysaTraColors.textSecondary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
}
