/*
 * Keeps the generation progress overlay's title renderer as one lambda instance, created once with
 * the object.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import com.sysatra.core.design.theme.SysaTraColors

/** [LongformGenerationProgressOverlay] 内 AnimatedContent 标题插值。 */
internal object ComposableSingletonsLongformGenerationProgressOverlay {
    /**
     * The AnimatedContentScope receiver plus String argument fit AnimatedContent's content lambda,
     * so each target string is passed in and drawn centred in semibold primary text.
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
}
