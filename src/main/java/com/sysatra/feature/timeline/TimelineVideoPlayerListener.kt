/*
 * Mirrors ExoPlayer callbacks into Compose state holders so the video UI recomposes: buffering
 * flag, duration, end of playback and playing flag.
 */
package com.sysatra.feature.timeline

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class TimelineVideoPlayerListener(
    private val exo: ExoPlayer,
    private val isBuffering: MutableState<Boolean>,
    private val durationMs: MutableLongState,
    private val ended: MutableState<Boolean>,
    private val isPlaying: MutableState<Boolean>,
    private val controlsVisible: MutableState<Boolean>,
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        isBuffering.value = state == Player.STATE_BUFFERING
        if (state == Player.STATE_READY) {
            // Duration is read once ready; an unknown (negative) duration becomes 0.
            durationMs.longValue = exo.duration.coerceAtLeast(0L)
        }
        // At the end, playing is cleared and controls are forced visible.
        if (state == Player.STATE_ENDED) {
            ended.value = true
            isPlaying.value = false
            controlsVisible.value = true
        }
    }

    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
        // Playing again after an end resets the ended flag.
        if (playing) ended.value = false
    }
}
