/*
 * Provides one fixed composable lambda for the timeline video player page: a large replay icon. It
 * is held as an object val, so it is built once and reused on every reference.
 */
package com.sysatra.feature.timeline

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsTimelineVideoPlayerPageKt {
    /**
     * The tint is a fixed white rather than a theme colour, so it looks the same in light and dark
     * themes.
     */
    val replayIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Replay,
            contentDescription = stringResource(R.string.timeline_cd_replay),
            modifier = Modifier.size(56.dp),
            tint = Color.White,
        )
    }
}
