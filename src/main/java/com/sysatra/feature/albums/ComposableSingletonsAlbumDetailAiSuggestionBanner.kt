/*
 * Keeps the review button label of the album AI suggestion banner as a stored composable lambda,
 * drawn at 13 sp with a 16 sp line height.
 */
package com.sysatra.feature.albums

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

object ComposableSingletonsAlbumDetailAiSuggestionBanner {
    internal val reviewButtonText: @Composable () -> Unit = {
        Text(text = stringResource(AlbumAiSuggestionCopy.reviewRes()),
            fontSize = 13.sp,
            lineHeight =
            16.sp)
    }
}
