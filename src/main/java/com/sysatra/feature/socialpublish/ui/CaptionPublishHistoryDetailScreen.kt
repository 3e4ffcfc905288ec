/*
 * Shows a read-only record of one published caption session: a delivery summary with the final
 * caption, a strip of the session's photos, then one card for each generation batch. The entry
 * composable collects the view model's state and asks it to load the session for `sessionId`;
 * every section below renders only from that state. Each batch entity is decoded into a pack by
 * the view model before its card is built, and the card turns stored raw strings back into
 * platform, archetype and body-length values. Photo refs are looked up in a ref-to-URI map, and a
 * placeholder tile is drawn for any ref with no URI.
 */
package com.sysatra.feature.socialpublish.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.sysatra.core.database.CaptionPublishSessionEntity
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.CaptionPublishHistoryCopy
import com.sysatra.feature.socialpublish.domain.PublishContextCopy
import com.sysatra.feature.socialpublish.domain.SocialCaptionArchetype
import com.sysatra.feature.socialpublish.domain.SocialCaptionTargetBodyLength
import com.sysatra.feature.socialpublish.domain.SocialPlatform
import com.sysatra.feature.socialpublish.service.PersistedCaptionV2Pack
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

/**
 * Entry point for the detail screen. It loads the session, wires the back and continue-edit
 * actions, and lays out the summary, photos and batch cards in one vertically scrolling column.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CaptionPublishHistoryDetailScreen(
    sessionId: String,
    onNavigateBack: () -> Unit,
    onContinueEdit: (String) -> Unit = {},
    viewModel: CaptionPublishHistoryDetailViewModel = hiltViewModel(),
) {
    // Collection follows the lifecycle, so state updates pause while the screen is below the
    // started state.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Keyed on `sessionId`, so `load` runs when the effect first enters composition and again only
    // if the id changes or the effect leaves and re-enters composition. Ordinary recompositions do
    // not rerun it.
    LaunchedEffect(sessionId) { viewModel.load(sessionId) }

    // `remember` keeps one host across recompositions, so a snackbar that is already queued or
    // showing is not lost when state changes.
    val snackbar = remember { SnackbarHostState() }
    // This scope is tied to the composition. The snackbar helper below is run inside it, and that
    // work is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("已发布详情") },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                actions = {
                    val canContinue = state.continueEditAvailability.canContinue
                    TextButton(
                        onClick = {
                            if (!canContinue) {
                                // The button is always enabled, even when continuing is not
                                // allowed. Tapping it then shows a snackbar explaining why,
                                // instead of doing nothing, and the grey label colour signals the
                                // unavailable state.
                                scope.launch {
                                    publishHistoryTabScreenContinueEditUnavailable(snackbar, context.resources)
                                }
                            } else {
                                // Passes back the `sessionId` the screen was opened with, not an
                                // id read from the loaded state.
                                onContinueEdit(sessionId)
                            }
                        },
                        enabled = true,
                    ) {
                        // The label colour follows `canContinue`: primary when continuing is
                        // allowed, secondary text colour when it is not.
                        Text(
                            stringResource(CaptionPublishHistoryCopy.continueEditRes()),
                            color = if (canContinue) SysaTraColors.primary else SysaTraColors.textSecondary,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = SysaTraColors.background,
                    titleContentColor = SysaTraColors.textPrimary,
                ),
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = SysaTraColors.background,
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp)
                .navigationBarsPadding()
                .padding(bottom = 80.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // The summary and photo sections appear only once a session is present in state. Until
            // then, only the batch area below is rendered.
            state.session?.let { session ->
                DeliveredSummary(session = session)
                // The photo section is left out entirely when the snapshot has no refs, so no
                // empty header or count line is shown.
                if (state.photoSnapshot.orderedRefs.isNotEmpty()) {
                    DeliveredPhotosSection(
                        snapshot = state.photoSnapshot,
                        imageUriByRef = state.imageUriByRef,
                    )
                }
            }

            // An empty batch list shows a single "no generations" line. This also happens when the
            // session is present but has no batches.
            if (state.batches.isEmpty()) {
                Text(
                    text = stringResource(CaptionPublishHistoryCopy.noGenerationsRes()),
                    color = SysaTraColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                // `index` counts positions in the full batch list, so a skipped batch leaves a gap
                // in the numbering. For example, with three batches where the second fails to
                // decode, the cards read as batch 1 of 3 and batch 3 of 3.
                state.batches.forEachIndexed { index, entity ->
                    // Batches whose pack can't be decoded are skipped.
                    val pack = viewModel.decodePack(entity) ?: return@forEachIndexed
                    // The platform comes from each batch entity rather than from the session, so
                    // every card shows the platform that batch was generated for.
                    GenerationBatchCard(
                        pack = pack,
                        batchIndex = index,
                        totalBatches = state.batches.size,
                        platformRaw = entity.generatedAtPlatformRaw,
                    )
                }
            }
        }
    }
}

/**
 * Draws a square tile of the given size: a faint rounded background with a photo icon and an
 * "unavailable" label centred inside it.
 */
@Composable
internal fun MissingPhotoPlaceholder(size: Dp) {
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(8.dp))
            .background(SysaTraColors.border.copy(alpha = 0.12f)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                imageVector = Icons.Outlined.Photo,
                contentDescription = null,
                tint = SysaTraColors.textSecondary,
                modifier = Modifier.size(20.dp),
            )
            Text(
                text = stringResource(CaptionPublishHistoryCopy.photoUnavailableRes()),
                style = MaterialTheme.typography.labelSmall,
                color = SysaTraColors.textSecondary,
            )
        }
    }
}

/**
 * Renders up to three optional parts: the platform row, the delivery time and the final caption.
 * Any part whose data is missing is simply omitted.
 */
@Composable
private fun DeliveredSummary(session: CaptionPublishSessionEntity) {
    // A null `platformRaw`, or a value matching no `wireValue`, leaves `platform` null, and the
    // platform row is then not drawn.
    val platform = session.platformRaw?.let { raw ->
        SocialPlatform.entries.find { it.wireValue == raw }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (platform != null) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Icon(
                    imageVector = Icons.Outlined.IosShare,
                    contentDescription = null,
                    tint = SysaTraColors.textPrimary,
                    modifier = Modifier.size(18.dp),
                )
                Text(
                    stringResource(platform.displayShortNameRes()),
                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
                )
            }
        }
        // The date is formatted with the device's default locale and time zone, using a medium
        // date and a short time.
        session.deliveredAtMillis?.let { millis ->
            val label = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(Date(millis))
            Text(
                text = CaptionPublishHistoryCopy.deliveredAt(LocalContext.current.resources, label),
                style = MaterialTheme.typography.bodySmall,
                color = SysaTraColors.textSecondary,
            )
        }
        // The caption is trimmed before use. A null, empty or whitespace-only caption hides the
        // whole block, and the trimmed text is what gets displayed.
        session.finalCaptionText?.trim()?.takeIf { it.isNotEmpty() }?.let { finalCaption ->
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .background(SysaTraColors.border.copy(alpha = 0.08f), RoundedCornerShape(10.dp))
                    .padding(12.dp),
            ) {
                Text(
                    stringResource(CaptionPublishHistoryCopy.finalCaptionRes()),
                    style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold),
                    color = SysaTraColors.textSecondary,
                )
                Text(
                    finalCaption,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * Shows a section header, a count line and a horizontal strip of 80dp thumbnails in the snapshot's
 * ref order.
 */
@Composable
private fun DeliveredPhotosSection(
    snapshot: CaptionPublishHistoryPhotoSnapshot,
    imageUriByRef: Map<String, Uri>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
        Text(
            stringResource(CaptionPublishHistoryCopy.photosSectionRes()),
            style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold),
            color = SysaTraColors.textSecondary,
        )
        val context = LocalContext.current
        // The partial wording is chosen whenever any photo is missing, and it receives total,
        // available and missing counts (for example 5, 3 and 2). Otherwise only the total is
        // passed.
        val countLabel = if (snapshot.missingCount > 0) {
            CaptionPublishHistoryCopy.photoCountPartial(
                context.resources,
                snapshot.totalCount,
                snapshot.availableCount,
                snapshot.missingCount,
            )
        } else {
            CaptionPublishHistoryCopy.photoCountAll(context.resources, snapshot.totalCount)
        }
        Text(
            countLabel,
            style = MaterialTheme.typography.bodySmall,
            color = SysaTraColors.textSecondary,
        )
        // Each ref string is used as its item key. Compose lazy lists require unique keys, so a
        // repeated ref in `orderedRefs` would fail at runtime.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(
                snapshot.orderedRefs,
                key = { it },
            ) { photoRef ->
                val uri = imageUriByRef[photoRef]
                Box(
                    modifier = Modifier
                        .size(80.dp)
                        .clip(RoundedCornerShape(8.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    if (uri == null) {
                        // The placeholder is drawn at the same 80dp as the cell, so missing and
                        // loaded photos line up in the strip.
                        MissingPhotoPlaceholder(80.dp)
                    } else {
                        // Coil loads the image asynchronously. `Crop` fills the square cell, and
                        // the parent's clip rounds its corners.
                        AsyncImage(
                            model = ImageRequest.Builder(LocalContext.current)
                                .data(uri)
                                .build(),
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Renders one generation batch: a header with its position and platform, a settings line, then
 * titles, numbered bodies and hashtags, each shown only when non-empty.
 */
@Composable
private fun GenerationBatchCard(
    pack: PersistedCaptionV2Pack,
    batchIndex: Int,
    totalBatches: Int,
    platformRaw: String,
) {
    // If no platform matches `platformRaw`, this is null and the platform label in the header is
    // hidden.
    val platform = SocialPlatform.entries.find { it.wireValue == platformRaw }
    val archetype = SocialCaptionArchetype.resolved(pack.effectiveArchetypeRaw)
    // When the platform cannot be resolved, `WECHAT_MOMENTS` is passed in its place so that a
    // body-length value can still be derived from the stored raw string.
    val bodyLength = SocialCaptionTargetBodyLength.migrated(
        pack.targetBodyLengthRaw,
        platform ?: SocialPlatform.WECHAT_MOMENTS,
    )
    val res = LocalContext.current.resources
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, SysaTraColors.border.copy(alpha = 0.2f), RoundedCornerShape(12.dp))
            .padding(14.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // `batchIndex` is zero-based, so one is added to it, and the total is kept at least 1.
            // For example, index 0 of 2 batches displays as 1 and 2.
            Text(
                CaptionPublishHistoryCopy.batchIndex(res, batchIndex + 1, totalBatches.coerceAtLeast(1)),
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
            )
            if (platform != null) {
                Text(
                    stringResource(platform.displayShortNameRes()),
                    style = MaterialTheme.typography.bodySmall,
                    color = SysaTraColors.textSecondary,
                )
            }
        }

        // `listOfNotNull` drops the enhancement label when `captionEnhancement` is false. The
        // remaining parts are joined with " · ", for example "length · archetype" or "length ·
        // archetype · enhanced".
        Text(
            listOfNotNull(
                bodyLength.displayLabel(res),
                stringResource(PublishContextCopy.archetypeRes(archetype)),
                if (pack.captionEnhancement) stringResource(CaptionPublishHistoryCopy.enhancedRes()) else null,
            ).joinToString(" · "),
            style = MaterialTheme.typography.bodySmall,
            color = SysaTraColors.textSecondary,
        )

        // Titles are listed without variant numbers, while bodies get 1-based variant labels. Only
        // each body's `text` is shown.
        if (pack.titles.isNotEmpty()) {
            VariantSection(
                title = stringResource(CaptionPublishHistoryCopy.titleSectionRes()),
                items = pack.titles,
                withIndex = false,
            )
        }
        if (pack.bodies.isNotEmpty()) {
            VariantSection(
                title = stringResource(CaptionPublishHistoryCopy.bodySectionRes()),
                items = pack.bodies.map { it.text },
                withIndex = true,
            )
        }
        // The hashtag section is omitted when the pack holds no hashtags.
        if (pack.hashtags.isNotEmpty()) {
            HashtagFlowSection(pack.hashtags)
        }
    }
}

/**
 * Lays hashtags out as pill-shaped chips. `FlowRow` wraps them onto new lines when they overflow
 * the width, keeping 8dp gaps in both directions.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun HashtagFlowSection(hashtags: List<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            stringResource(CaptionPublishHistoryCopy.hashtagSectionRes()),
            style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold),
            color = SysaTraColors.textSecondary,
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each tag is shown exactly as stored, with no prefix or deduplication added.
            hashtags.forEach { tag ->
                Text(
                    tag,
                    style = MaterialTheme.typography.bodySmall,
                    color = SysaTraColors.textPrimary,
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(SysaTraColors.border.copy(alpha = 0.12f))
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                )
            }
        }
    }
}

/**
 * Lists text items under a header. When `withIndex` is true, each item gets a 1-based variant
 * label above it. Both modes share the same shaded, padded item styling.
 */
@Composable
private fun VariantSection(
    title: String,
    items: List<String>,
    withIndex: Boolean,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            title,
            style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold),
            color = SysaTraColors.textSecondary,
        )
        items.forEachIndexed { index, text ->
            if (withIndex) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // Adding 1 makes the first item read as variant 1 rather than 0.
                    Text(
                        CaptionPublishHistoryCopy.variantLabel(LocalContext.current.resources, index + 1),
                        style = MaterialTheme.typography.labelSmall,
                        color = SysaTraColors.textSecondary,
                    )
                    Text(
                        text,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(SysaTraColors.border.copy(alpha = 0.06f), RoundedCornerShape(8.dp))
                            .padding(10.dp),
                    )
                }
            } else {
                // In the unnumbered mode, only the shaded text block is drawn, with no label row
                // above it.
                Text(
                    text,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(SysaTraColors.border.copy(alpha = 0.06f), RoundedCornerShape(8.dp))
                        .padding(10.dp),
                )
            }
        }
    }
}
