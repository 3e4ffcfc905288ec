/*
 * Renders memoir media in four ways: a grid thumbnail with a video or live-photo badge, a centered
 * peek popup, a helper that pulls the motion clip out of a live photo, and a full-screen swipeable
 * photo viewer. The thumbnail only loads the still image through Coil and decides its badge from
 * either the timeline media or the database projection. The peek overlay first shows the still
 * image. For a live photo, it switches to a looping VideoView once resolveLivePeekUri returns a
 * cached MP4 file URI. The peek helper and the overlay share only the on-disk cache directory, and
 * the lightbox stands alone.
 */
@file:OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)

package com.sysatra.feature.socialpublish.memoir.ui

import android.content.Context
import android.net.Uri
import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import coil3.compose.AsyncImage
import com.sysatra.core.database.MemoirThumbProjection
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.common.LivePhotoGridBadge
import com.sysatra.feature.common.VideoGridBadge
import com.sysatra.feature.shared.MotionPhotoExtractor
import com.sysatra.feature.socialpublish.memoir.domain.MemoirMediaKind
import com.sysatra.feature.socialpublish.memoir.domain.MemoirMediaPeekLayout
import com.sysatra.feature.socialpublish.memoir.domain.TimelineRefMedia
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/** 缩略图：仅 Coil + 徽标，不执行 MotionPhoto 抽取。 */
@Composable
fun MemoirThumb(
    projection: MemoirThumbProjection?,
    media: TimelineRefMedia?,
    size: Dp? = null,
    cornerRadius: Dp = 8.dp,
    onClick: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Either source can mark the item as video. With a null projection, the classifier gets a null
    // kind, zero duration and no live flag.
    val isVideo = media?.isVideo == true ||
        MemoirMediaKind.isVideo(
            projection?.contentKindRaw,
            projection?.durationMs ?: 0L,
            projection?.isLivePhoto == true,
        )
    // Either source's live flag counts, and the classifier also receives isVideo. Because the when
    // below tests isVideo first, a thumbnail never shows both badges.
    val isLive = MemoirMediaKind.isLivePhoto(media?.isLivePhoto == true || projection?.isLivePhoto == true, isVideo)
    // Media duration is in seconds, so 2.5 becomes 2500 ms. A null, zero or negative result falls
    // back to the projection's millisecond value, then to 0.
    val durationMs = ((media?.durationSeconds ?: 0.0) * 1000).toLong().takeIf { it > 0L }
        ?: projection?.durationMs ?: 0L
    // A size is applied only when one is passed, otherwise the caller's modifier sizes the
    // thumbnail. Clipping comes before the click modifier, so the press indication stays inside
    // the rounded corners.
    Box(
        modifier = modifier
            .then(if (size != null) Modifier.size(size) else Modifier)
            .clip(RoundedCornerShape(cornerRadius))
            .then(
                if (onClick != null || onLongClick != null) {
                    // combinedClickable needs a non-null onClick, so a long-press-only thumbnail
                    // still takes taps and ignores them.
                    Modifier.combinedClickable(
                        onClick = { onClick?.invoke() },
                        onLongClick = onLongClick,
                    )
                } else {
                    Modifier
                },
            ),
    ) {
        if (projection != null) {
            AsyncImage(
                model = Uri.parse(projection.uri),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            // Without a projection there is no image URI, so a flat placeholder fills the
            // thumbnail instead.
            Box(Modifier.fillMaxSize().background(SysaTraColors.primarySubtle))
        }
        when {
            isVideo -> VideoGridBadge(
                modifier = Modifier.align(Alignment.BottomEnd).padding(4.dp),
                durationMs = durationMs,
            )
            isLive -> LivePhotoGridBadge(modifier = Modifier.align(Alignment.BottomStart).padding(4.dp))
        }
    }
}

/** 预览浮层：按画幅尺寸展示；LivePhoto 提取 Motion 后播放。 */
@Composable
fun MemoirMediaPeekOverlay(
    uri: Uri,
    isLivePhoto: Boolean,
    mediaWidth: Int = 0,
    mediaHeight: Int = 0,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Recomputed only when the screen size or the media dimensions change. The width and height
    // default to 0 when unknown.
    val peekSize = remember(configuration.screenWidthDp, configuration.screenHeightDp, mediaWidth, mediaHeight) {
        MemoirMediaPeekLayout.presentedSize(
            screenWidthDp = configuration.screenWidthDp,
            screenHeightDp = configuration.screenHeightDp,
            mediaAspect = MemoirMediaPeekLayout.aspectRatio(mediaWidth, mediaHeight),
        )
    }
    // A non-live URI starts as the playback target, so it plays on first composition. A live photo
    // starts as null, which shows the still image until extraction finishes. Keying on uri and
    // isLivePhoto resets the state for a new item.
    val playUri = remember(uri, isLivePhoto) {
        mutableStateOf<Uri?>(if (isLivePhoto) null else uri)
    }
    // Re-runs whenever the item changes. Extraction reads the whole file, so it runs on the IO
    // dispatcher.
    LaunchedEffect(uri, isLivePhoto) {
        if (!isLivePhoto) {
            playUri.value = uri
            return@LaunchedEffect
        }
        // If extraction returns null, no video is played and the still image stays shown.
        playUri.value = withContext(Dispatchers.IO) { resolveLivePeekUri(context, uri) }
    }
    // Back presses and outside taps don't dismiss it, so it stays only as long as the caller keeps
    // composing it. With clipping disabled, the scrim may extend past the window bounds.
    Popup(
        alignment = Alignment.Center,
        onDismissRequest = onDismiss,
        properties = PopupProperties(
            focusable = false,
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            clippingEnabled = false,
        ),
    ) {
        Box(
            modifier = Modifier
                .size(configuration.screenWidthDp.dp, configuration.screenHeightDp.dp)
                .background(Color.Black.copy(alpha = 0.35f)),
            contentAlignment = Alignment.Center,
        ) {
            // The peek box's black background fills the bars left when a Fit image doesn't match
            // its aspect ratio.
            Box(
                modifier = Modifier
                    .size(peekSize.width.dp, peekSize.height.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color.Black),
                contentAlignment = Alignment.Center,
            ) {
                val video = playUri.value
                if (video != null) {
                    // The factory runs once per view and captures the URI at creation time; later
                    // changes arrive through update.
                    AndroidView(
                        factory = { ctx ->
                            VideoView(ctx).apply {
                                layoutParams = ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                )
                                // Passing null means no playback controls are shown.
                                setMediaController(null)
                                setVideoURI(video)
                                // Playback starts only after preparation, then loops at full
                                // volume.
                                setOnPreparedListener { mp ->
                                    mp.isLooping = true
                                    mp.setVolume(1f, 1f)
                                    start()
                                }
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                        update = { view ->
                            if (view.tag != video.toString()) {
                                // The tag stores the URI string last applied, so the view is
                                // re-pointed and restarted only when that string changes between
                                // recompositions.
                                view.tag = video.toString()
                                view.setVideoURI(video)
                                view.start()
                            }
                        },
                    )
                } else {
                    AsyncImage(
                        model = uri,
                        contentDescription = null,
                        contentScale = ContentScale.Fit,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
        }
    }
}

/** LivePhoto 预览：抽取 MP4 并缓存到本地文件，失败时返回 null。 */
private suspend fun resolveLivePeekUri(context: Context, stillUri: Uri): Uri? {
    // mkdirs is repeated on every call and does nothing if the directory already exists.
    val cacheDir = File(context.cacheDir, "memoir-live-peek").apply { mkdirs() }
    // The file name comes from the URI's hash, so peeking at the same still again reuses the same
    // file.
    val out = File(cacheDir, "${stillUri.hashCode()}.mp4")
    // A non-empty cached file is returned without reading the source again.
    if (out.isFile && out.length() > 0) return Uri.fromFile(out)
    // The whole image is read into memory. A null stream or any thrown exception yields null.
    val bytes = runCatching {
        context.contentResolver.openInputStream(stillUri)?.use { it.readBytes() }
    }.getOrNull() ?: return null
    // When no motion clip is found, nothing is written and the overlay keeps the still image.
    val mp4 = MotionPhotoExtractor.extractMp4(bytes) ?: return null
    out.writeBytes(mp4)
    return Uri.fromFile(out)
}

/** 静图大图查看（横滑）；点击任意位置关闭。 */
@Composable
fun MemoirPhotoLightbox(
    uris: List<String>,
    initialIndex: Int,
    onDismiss: () -> Unit,
) {
    // An empty list renders nothing. It also avoids calling coerceIn(0, -1), which would throw.
    if (uris.isEmpty()) return
    // Clamps the start page, so 7 with three URIs opens page 2 and -1 opens page 0.
    val pager = rememberPagerState(initialPage = initialIndex.coerceIn(0, uris.lastIndex)) { uris.size }
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // A tap anywhere dismisses the viewer, while horizontal drags still page between photos.
        HorizontalPager(
            state = pager,
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.92f))
                .clickable(onClick = onDismiss),
        ) { page ->
            AsyncImage(
                model = Uri.parse(uris[page]),
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}
