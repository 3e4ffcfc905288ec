/*
 * Plays one video of the photo viewer's pager. The source is the photo's own uri, or, for a remote
 * share preview, a cached copy found through sharedVideoUri. Each new source builds a fresh
 * ExoPlayer, hands it a listener along with the page's state holders, prepares it and publishes it
 * in playerState. The previous player is disposed when the source changes or the page leaves
 * composition. A separate effect sets playWhenReady whenever isActive or the player changes, and
 * the overlay picks a spinner, replay, pause or play button and a duration label from those state
 * holders.
 */
package com.sysatra.feature.timeline

import android.content.Context
import android.net.Uri
import android.view.TextureView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.sysatra.feature.common.ShareVideoDownloadService

/**
 * One video page of the photo viewer. The player is prepared while the page exists and plays only
 * while [isActive]; a tap on the video toggles the controls.
 */
@Composable
fun TimelineVideoPlayerPage(
    photo: TimelinePhoto,
    isActive: Boolean,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Held in state so that the play effect and the texture view react once the player exists; it
    // stays null until a source is known.
    val playerState: MutableState<ExoPlayer?> = remember { mutableStateOf(null) }
    // Starts true, so the spinner shows until the listener handed these holders says otherwise; if
    // no source is ever found, no player is built and the spinner stays.
    val isBuffering = remember { mutableStateOf(true) }
    // Seeded from the photo's stored duration, so a label can show before the player reports one.
    val durationMs = remember { mutableLongStateOf(photo.durationMs) }
    val ended = remember { mutableStateOf(false) }
    val isPlaying = remember { mutableStateOf(false) }
    val controlsVisible = remember { mutableStateOf(true) }

    // A shared album's video that is not on this device plays from its downloaded, decrypted copy.
    val source by produceState(photo.uri.takeUnless { photo.isRemoteSharePreview }, photo.id) {
        // Runs once per photo id and fetches only when the initial value was null, that is, for a
        // remote share preview or a photo without a uri; a null result leaves the page without a
        // player.
        if (value == null) value = sharedVideoUri(context, photo)?.toString()
    }

    DisposableEffect(source) {
        val uri = source ?: return@DisposableEffect onDispose {}
        val exo = ExoPlayer.Builder(context).build()
        val listener = TimelineVideoPlayerListener(exo, isBuffering, durationMs, ended, isPlaying, controlsVisible)
        exo.addListener(listener)
        exo.setMediaItem(MediaItem.fromUri(uri))
        exo.prepare()
        // Published only after prepare, so the play effect and the texture view never see an
        // unprepared player.
        playerState.value = exo
        onDispose { ExoPlayerDispose(exo, listener, playerState).dispose() }
    }
    // Leaving the page pauses; returning resumes only a video that had not ended.
    LaunchedEffect(isActive, playerState.value) {
        // ended is read but is not a key, so finishing playback does not rerun this effect;
        // swiping away from an ended video and back leaves playWhenReady false until replay is
        // tapped.
        val exo = playerState.value ?: return@LaunchedEffect
        exo.playWhenReady = isActive && !ended.value
    }

    // A tap anywhere flips controlsVisible with no ripple, and the overlay below draws on top of
    // the video.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) { controlsVisible.value = !controlsVisible.value },
        contentAlignment = Alignment.Center,
    ) {
        // The texture view is added only once a player exists, and its factory binds the view to
        // that player.
        playerState.value?.let { exo ->
            AndroidView(
                factory = { viewContext -> TextureView(viewContext).also(exo::setVideoTextureView) },
                modifier = Modifier.fillMaxSize(),
            )
        }
        // Buffering hides every control, except after the end, where the replay button must stay
        // reachable.
        if (isBuffering.value && !ended.value) {
            CircularProgressIndicator(color = Color.White)
        } else if (controlsVisible.value) {
            val exo = playerState.value
            when {
                // Replay rewinds to zero and starts again; with no player, both calls do nothing.
                ended.value -> IconButton(
                    onClick = {
                        exo?.seekTo(0L)
                        exo?.play()
                    },
                    content = ComposableSingletonsTimelineVideoPlayerPageKt.replayIcon,
                )
                isPlaying.value -> IconButton(onClick = { exo?.pause() }) {
                    Icon(
                        imageVector = Icons.Filled.Pause,
                        contentDescription = stringResource(R.string.timeline_cd_pause),
                        modifier = Modifier.size(56.dp),
                        tint = Color.White,
                    )
                }
                else -> IconButton(onClick = { exo?.play() }) {
                    Icon(
                        imageVector = Icons.Filled.PlayArrow,
                        contentDescription = stringResource(R.string.timeline_cd_play),
                        modifier = Modifier.size(56.dp),
                        tint = Color.White,
                    )
                }
            }
            // Shown only for a positive duration, so an unknown zero length never shows a 0:00
            // label.
            if (durationMs.longValue > 0L) {
                Text(
                    text = formatVideoDuration(durationMs.longValue),
                    color = Color.White,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(16.dp),
                )
            }
        }
    }
}

/** The shared video's cached file, downloaded first when needed; null without a download token. */
private suspend fun sharedVideoUri(context: Context, photo: TimelinePhoto): Uri? {
    // If any of the three share fields is missing, this returns null before the download service
    // is asked, and the page stays on its spinner.
    val fingerprintId = photo.serverFingerprintId ?: return null
    val token = photo.shareVideoDownloadToken ?: return null
    val crypto = photo.shareVideoCrypto ?: return null
    return ShareVideoDownloadService.from(context).videoFileUri(fingerprintId, token, crypto)
}

/** m:ss, or h:mm:ss from one hour up. */
internal fun formatVideoDuration(millis: Long): String {
    // The sub-second remainder is dropped and negatives clamp to zero; 3_725_000 ms gives 3725 s,
    // which is 1 h, 2 min and 5 s, so "1:02:05", while 65_000 ms gives "1:05".
    val totalSeconds = (millis / 1000L).coerceAtLeast(0L)
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds) else "%d:%02d".format(minutes, seconds)
}
