/*
 * Shows an article as a full-screen dialog that walks the user through copying it to the clipboard
 * one chunk at a time as Markdown. The blocks are split into chunks once, and the user moves
 * between them with Previous/Next/Skip. Each move to a new chunk with Previous or Next also copies
 * that chunk. Every copy is read back from the clipboard and classified; only verified or
 * unverifiable copies count as copied and can trigger the one-time publish callback. Status
 * messages appear as a toast at the top, which clears itself after two seconds unless a newer
 * message replaces it.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.sysatra.feature.socialpublish.ui

import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.design.theme.SysaTraSecondaryOutlinedButton
import com.sysatra.feature.socialpublish.domain.ArticleBlock
import com.sysatra.feature.socialpublish.domain.ArticleDraftResponse
import com.sysatra.feature.socialpublish.domain.ArticleImageAsset
import com.sysatra.feature.socialpublish.domain.LongformArticleChunkSplitter
import com.sysatra.feature.socialpublish.domain.LongformArticleCopy
import com.sysatra.feature.socialpublish.domain.LongformNotice
import com.sysatra.feature.socialpublish.domain.LongformSegmentCopySpec
import com.sysatra.feature.socialpublish.service.LongformArticlePasteFormatter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Hosts the copy flow in a `Dialog`, so a system back press or an outside tap reaches `onDismiss`
 * just as the in-sheet close buttons do. By default the publish callback returns no notice and
 * every image id resolves to `Uri.EMPTY`.
 */
@Composable
fun LongformSegmentCopySheet(
    title: String,
    blocks: List<ArticleBlock>,
    imagePool: List<ArticleImageAsset>,
    preset: String,
    onDismiss: () -> Unit,
    publishedDraft: ArticleDraftResponse? = null,
    onPublishAfterFirstCopy: suspend (ArticleDraftResponse) -> LongformNotice? = { null },
    resolveImageUri: (String) -> Uri = { Uri.EMPTY },
) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = socialFullScreenDialogProperties(),
    ) {
        EnableFullScreenDialogWindowInsets()
        LongformSegmentCopyContent(
            title = title,
            blocks = blocks,
            imagePool = imagePool,
            preset = preset,
            publishedDraft = publishedDraft,
            onPublishAfterFirstCopy = onPublishAfterFirstCopy,
            onDismiss = onDismiss,
            resolveImageUri = resolveImageUri,
        )
    }
}

/**
 * Owns all of the flow's state through `remember`, so the chunk position, copied set and publish
 * flag reset whenever the dialog leaves composition and is shown again.
 */
@Composable
private fun LongformSegmentCopyContent(
    title: String,
    blocks: List<ArticleBlock>,
    imagePool: List<ArticleImageAsset>,
    preset: String,
    publishedDraft: ArticleDraftResponse?,
    onPublishAfterFirstCopy: suspend (ArticleDraftResponse) -> LongformNotice?,
    onDismiss: () -> Unit,
    resolveImageUri: (String) -> Uri = { Uri.EMPTY },
) {
    // Keyed on `blocks`, so chunking reruns only when a different block list is passed in, not on
    // every recomposition.
    val chunks = remember(blocks) { LongformArticleChunkSplitter.chunks(blocks) }
    var chunkIndex by remember { mutableIntStateOf(0) }
    // Holds the indices of chunks whose copy passed the read-back check. Adding an index twice has
    // no effect, and the skip button reads this set.
    var copiedChunks by remember { mutableStateOf<Set<Int>>(emptySet()) }
    var titleCopied by remember { mutableStateOf(false) }
    var toastMessage by remember { mutableStateOf<String?>(null) }
    // Set before the publish coroutine starts, so further qualifying copies while the suspend call
    // is still running cannot start a second publish.
    var publishHandled by remember { mutableStateOf(false) }
    var navInFlight by remember { mutableStateOf(false) }
    // Holds the signature of the last accepted copy, and is passed as `previousSignature` so the
    // classifier can tell a fresh write from leftover clipboard content.
    var lastClipboardSignature by remember { mutableStateOf("") }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val current = chunks.getOrNull(chunkIndex)
    // Coerced to at least 1 so the progress fraction never divides by zero; with no chunks,
    // `total` is 1.
    val total = chunks.size.coerceAtLeast(1)
    val isFirst = chunkIndex <= 0
    // With an empty chunk list `lastIndex` is -1, so index 0 already counts as last. With 3
    // chunks, only index 2 is last.
    val isLast = chunkIndex >= chunks.lastIndex
    val currentCopied = chunkIndex in copiedChunks

    // Restarts whenever `toastMessage` changes, cancelling the previous two-second wait. After the
    // delay it clears the message only if it is still the one this run started with, so a newer
    // toast is never wiped early.
    LaunchedEffect(toastMessage) {
        val msg = toastMessage ?: return@LaunchedEffect
        delay(2000)
        if (toastMessage == msg) toastMessage = null
    }

    // Blocks further navigation for a short moment after each step.
    fun withNavLock(action: () -> Unit) {
        if (navInFlight) return
        navInFlight = true
        action()
        scope.launch {
            delay(350)
            navInFlight = false
        }
    }

    // Copies the chunk at `index`, which defaults to the current position, and returns silently if
    // that index has no chunk.
    fun copyCurrentChunk(
        origin: LongformSegmentCopySpec.CopyOrigin,
        index: Int = chunkIndex,
    ) {
        val chunk = chunks.getOrNull(index) ?: return
        val markdown = LongformArticlePasteFormatter.markdown(
            chunk = chunk,
            totalChunkCount = chunks.size,
            title = title,
            imagePool = imagePool,
            preset = preset,
        )
        // Reads the clipboard straight back after writing, so the verdict below reflects what the
        // system clipboard actually holds.
        LongformClipboard.copyMarkdown(context, markdown)
        val readBack = LongformClipboard.readPrimaryClipText(context)
        when (
            LongformSegmentCopySpec.classifyClipboardReadback(
                expected = markdown,
                actual = readBack,
                previousSignature = lastClipboardSignature,
            )
        ) {
            // A mismatch or a stale read-back shows an error naming the 1-based segment and
            // returns early. The chunk is then not marked copied, the signature is not updated,
            // and publishing is not triggered.
            LongformSegmentCopySpec.ClipboardVerdict.MISMATCH -> {
                toastMessage = LongformArticleCopy.segmentCopyReadbackMismatch(context.resources, index + 1)
                return
            }
            LongformSegmentCopySpec.ClipboardVerdict.STALE -> {
                toastMessage = LongformArticleCopy.segmentCopyReadbackStale(context.resources, index + 1)
                return
            }
            // A verified copy and one that cannot be checked are both accepted and fall through to
            // the success path.
            LongformSegmentCopySpec.ClipboardVerdict.VERIFIED,
            LongformSegmentCopySpec.ClipboardVerdict.UNVERIFIABLE -> Unit
        }
        lastClipboardSignature = LongformSegmentCopySpec.clipboardSignature(markdown)
        copiedChunks = copiedChunks + index
        // Navigation copies get a message that includes the segment number; index 0 is reported as
        // 1. Manual copies get a message with only the image count.
        toastMessage = if (origin == LongformSegmentCopySpec.CopyOrigin.NAVIGATION) {
            LongformArticleCopy.segmentCopyAutoCopied(
                context.resources,
                index + 1,
                chunk.imageCount,
            )
        } else {
            LongformArticleCopy.segmentCopyCopiedDetail(context.resources, chunk.imageCount)
        }
        // Publishing needs an origin that `marksPublished` accepts, no earlier publish in this
        // sheet, and a non-null draft. A null notice shows nothing.
        if (LongformSegmentCopySpec.marksPublished(origin) && !publishHandled && publishedDraft != null) {
            publishHandled = true
            scope.launch {
                // Runs in the composition's scope, so the publish call is cancelled if the sheet
                // leaves composition before it finishes.
                val notice = onPublishAfterFirstCopy(publishedDraft)
                notice?.let { toastMessage = it.resolve(context.resources) }
            }
        }
    }

    // Returns early when `adjacentIndex` yields null. Otherwise it moves under the navigation lock
    // and immediately copies the newly shown chunk with origin NAVIGATION.
    fun navigate(delta: Int) {
        val next = LongformSegmentCopySpec.adjacentIndex(chunkIndex, delta, chunks.size) ?: return
        withNavLock {
            chunkIndex = next
            copyCurrentChunk(LongformSegmentCopySpec.CopyOrigin.NAVIGATION, next)
        }
    }

    // Moves forward without copying, so the skipped chunk stays out of `copiedChunks`.
    fun skipCurrentChunk() {
        val next = LongformSegmentCopySpec.adjacentIndex(chunkIndex, 1, chunks.size) ?: return
        withNavLock {
            chunkIndex = next
        }
    }

    // A `Box` so the toast can overlay the scaffold, aligned at the top centre.
    Box(modifier = Modifier.fillMaxSize()) {
        SocialFullScreenDialogScaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = {},
                navigationIcon = {
                    Surface(
                        modifier = Modifier
                            .padding(start = 8.dp)
                            .clickable(onClick = onDismiss),
                        shape = RoundedCornerShape(16.dp),
                        color = SysaTraColors.surface,
                    ) {}
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = SysaTraColors.background,
                ),
            )
        },
        bottomBar = current?.let {
            {
                // The bottom bar exists only while a chunk is showing; with no current chunk,
                // `null` is passed and the scaffold gets no bottom bar.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // A manual copy is not wrapped in the navigation lock, so it can be repeated
                    // freely; each repeat is read back and classified again.
                    SysaTraPrimaryButton(
                        onClick = {
                            copyCurrentChunk(LongformSegmentCopySpec.CopyOrigin.MANUAL)
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {}
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Disabled on the first chunk and during the 350 ms navigation lock.
                        SysaTraSecondaryOutlinedButton(
                            onClick = { navigate(-1) },
                            modifier = Modifier.weight(1f),
                            enabled = !isFirst && !navInFlight,
                        ) {}
                        // On the last chunk, the forward slot becomes a close button that calls
                        // `onDismiss`.
                        if (isLast) {
                            SysaTraSecondaryOutlinedButton(
                                onClick = onDismiss,
                                modifier = Modifier.weight(1f),
                            ) {}
                        } else {
                            SysaTraSecondaryOutlinedButton(
                                onClick = { navigate(1) },
                                modifier = Modifier.weight(1f),
                                enabled = !navInFlight,
                            ) {}
                        }
                    }
                    // Offered only while more chunks follow and the current one has not been
                    // copied successfully.
                    if (!isLast && !currentCopied) {
                        TextButton(
                            onClick = { skipCurrentChunk() },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !navInFlight,
                        ) {}
                    }
                }
            }
        },
    ) {
        // Shown when there are no chunks, or when `chunkIndex` has no chunk, in which case the
        // bottom bar is also absent.
        if (current == null) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringResource(LongformArticleCopy.segmentCopyEmptyRes()),
                    color = SysaTraColors.textSecondary,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        } else {
            // Receives the 0-based position and converts it for display itself.
            LongformSegmentCopyProgressHeader(
                index = chunkIndex,
                total = total,
                imageCount = current.imageCount,
            )
            // `weight(1f)` gives the scrollable area whatever height is left below the header.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The title copy skips the read-back check. Once tapped, `titleCopied` stays true
                // for the life of this composition.
                LongformSegmentCopyTitleRow(
                    title = title,
                    copied = titleCopied,
                    onCopy = {
                        LongformClipboard.copyText(context, title, label = "longform-title")
                        titleCopied = true
                        toastMessage = context.getString(LongformArticleCopy.segmentCopyTitleCopiedRes())
                    },
                )
                Text(
                    text = stringResource(LongformArticleCopy.segmentCopyInstructionRes()),
                    color = SysaTraColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Uses the chunk's own `index` to decide the label: the first chunk gets an empty
                // label and later ones a continuation label. Image blocks are normalized against
                // the pool before previewing.
                LongformSegmentPreviewCard(
                    label = if (current.index == 0) {
                        ""
                    } else {
                        stringResource(LongformArticleCopy.segmentCopyContinuationRes())
                    },
                    blocks = LongformArticlePasteFormatter.normalizeImageBlocks(current.blocks, imagePool),
                    imagePool = imagePool,
                    preset = preset,
                    resolveImageUri = resolveImageUri,
                )
            }
        }
    }
        // Stays visible while a message is set, sliding and fading in and out at the top centre.
        AnimatedVisibility(
            visible = toastMessage != null,
            modifier = Modifier.align(Alignment.TopCenter),
            enter = fadeIn() + slideInVertically(),
            exit = fadeOut() + slideOutVertically(),
        ) {
            // During the exit animation the message is already null, so this `let` renders nothing
            // instead of an empty pill.
            toastMessage?.let { message ->
                Surface(
                    modifier = Modifier.padding(top = 8.dp),
                    shape = RoundedCornerShape(50),
                    color = SysaTraColors.surface.copy(alpha = 0.94f),
                    shadowElevation = 4.dp,
                ) {
                    Text(
                        text = message,
                        modifier = Modifier.padding(
                            horizontal = 14.dp,
                            vertical = 8.dp,
                        ),
                        color = SysaTraColors.textPrimary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * Shows a progress bar and a summary line for the current chunk.
 */
@Composable
private fun LongformSegmentCopyProgressHeader(
    index: Int,
    total: Int,
    imageCount: Int,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(SysaTraColors.primarySubtle.copy(alpha = 0.55f))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The fraction comes from the 1-based position over the total; for example, index 1 of 4
        // gives (1 + 1) / 4 = 0.5.
        LinearProgressIndicator(
            progress = { (index + 1f) / total },
            modifier = Modifier
                .fillMaxWidth()
                .height(4.dp)
                .clip(RoundedCornerShape(2.dp)),
            color = SysaTraColors.primary,
            trackColor = SysaTraColors.border,
        )
        Text(
            text = LongformArticleCopy.segmentCopySummary(
                LocalContext.current.resources,
                index + 1,
                total,
                imageCount,
            ),
            color = SysaTraColors.textPrimary,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Shows the article title with a copy button and hints; the copy action and the copied state come
 * from the caller.
 */
@Composable
private fun LongformSegmentCopyTitleRow(
    title: String,
    copied: Boolean,
    onCopy: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(SysaTraColors.primarySubtle.copy(alpha = 0.35f))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = stringResource(LongformArticleCopy.segmentCopyTitleLabelRes()),
            color = SysaTraColors.textSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // `weight(1f)` lets the title fill the space left of the button, and it is cut off
            // after two lines.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = SysaTraColors.textPrimary,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
            )
            // The button label switches to the copied text once `copied` is true.
            SysaTraSecondaryOutlinedButton(onCopy, Modifier, true, 36, false) {
                Text(
                    text = if (copied) {
                        stringResource(LongformArticleCopy.segmentCopyTitleCopiedRes())
                    } else {
                        stringResource(LongformArticleCopy.segmentCopyCopyTitleRes())
                    },
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        Text(
            text = stringResource(LongformArticleCopy.segmentCopyTitleHintRes()),
            color = SysaTraColors.textSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Wraps the article preview in a bordered, rounded surface, passing the label through as the
 * preview's title.
 */
@Composable
private fun LongformSegmentPreviewCard(
    label: String,
    blocks: List<ArticleBlock>,
    imagePool: List<ArticleImageAsset>,
    preset: String,
    resolveImageUri: (String) -> Uri = { Uri.EMPTY },
) {
    val shape = RoundedCornerShape(12.dp)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .border(width = 1.dp, color = SysaTraColors.border.copy(alpha = 0.4f), shape = shape),
        shape = shape,
        color = SysaTraColors.surface,
    ) {
        LongformArticlePreviewScreen(
            title = label,
            blocks = blocks,
            imagePool = imagePool,
            preset = preset,
            modifier = Modifier.fillMaxWidth(),
            imageUriResolver = resolveImageUri,
        )
    }
}
