/*
 * Disposal for an effect owning an ExoPlayer: it detaches the listener, releases the player, then
 * clears the shared state.
 */
package com.sysatra.feature.timeline

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class ExoPlayerDispose(
    private val exo: ExoPlayer,
    private val listener: Player.Listener,
    private val playerState: MutableState<ExoPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        exo.removeListener(listener)
        exo.release()
        // Clears the state only if it still holds this player, so a newer player is kept.
        if (playerState.value === exo) playerState.value = null
    }
}
