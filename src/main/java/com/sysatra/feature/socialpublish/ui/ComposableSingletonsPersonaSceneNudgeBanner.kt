/*
 * Keeps the banner's dismiss label as one stored composable lambda that is reused across
 * recompositions.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

internal object ComposableSingletonsPersonaSceneNudgeBannerKt {
    /**
     * Its text comes from StylePersonaSettingsCopy, set in SemiBold.
     */
    internal val nudgeDismissText: @Composable () -> Unit = {
        Text(text = stringResource(StylePersonaSettingsCopy.nudgeDismissRes()), fontWeight = FontWeight.SemiBold)
    }
}
