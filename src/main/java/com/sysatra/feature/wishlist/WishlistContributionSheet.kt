package com.sysatra.feature.wishlist

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Star as FilledStar
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.Star as OutlinedStar
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.hilt.navigation.compose.hiltViewModel
import coil.compose.AsyncImage
import com.sysatra.core.design.components.SysaTraAssistChip
import com.sysatra.core.design.components.SysaTraChip
import com.sysatra.core.design.components.SysaTraRemovableChip
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.WishlistPlacePointDto
import com.sysatra.feature.wishlist.domain.WishlistContributionPoint
import com.sysatra.feature.wishlist.domain.WishlistGpsStill
import com.sysatra.feature.wishlist.domain.WishlistPoiCandidateSession
import com.sysatra.feature.wishlist.domain.WishlistPoiComposeAvailability
import com.sysatra.feature.wishlist.domain.WishlistPoiDimension
import com.sysatra.feature.wishlist.domain.WishlistPoiPhotoTap
import com.sysatra.feature.wishlist.domain.WishlistPoiPolarity
import com.sysatra.feature.wishlist.domain.WishlistPoiStarGlyph
import com.sysatra.feature.wishlist.domain.WishlistPoiVenue
import com.sysatra.feature.wishlist.domain.wishlistDraftExpectedCredits
import com.sysatra.feature.wishlist.domain.wishlistPoiAdoptKeyword
import com.sysatra.feature.wishlist.domain.wishlistPoiAiAvailability
import com.sysatra.feature.wishlist.domain.wishlistPoiDimension
import com.sysatra.feature.wishlist.domain.wishlistPoiFeatureTagIds
import com.sysatra.feature.wishlist.domain.wishlistPoiReviewSignature
import com.sysatra.feature.wishlist.domain.wishlistPoiStarGlyph
import com.sysatra.feature.wishlist.domain.wishlistPoiSubscoreDimensions
import com.sysatra.feature.wishlist.domain.wishlistPoiTagAvailability
import com.sysatra.feature.wishlist.domain.wishlistPoiToggledPhoto
import com.sysatra.feature.wishlist.domain.wishlistPoiVenueKind
import com.sysatra.feature.wishlist.domain.wishlistRatingValid
import java.util.Locale
import kotlin.math.absoluteValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Fraction of the screen height a drag must cover before the sheet may close. For example, an 800
 * dp tall screen at density 2 gives 1600 px × 0.38 = 608 px.
 */
const val WISHLIST_CONTRIBUTION_SHEET_DISMISS_FRACTION = 0.38f

/**
 * Edits a review for one place. All edits live in local state and are restored from
 * viewModel.memory by poiId. The draft is cleared only after submitContribution returns true.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WishlistContributionSheet(
    placeName: String,
    poiId: String,
    placeCategory: String,
    listCategory: String,
    rating: Double?,
    existingComment: String,
    placeAddress: String?,
    placeRegion: String?,
    placeSource: String?,
    isEditable: Boolean,
    bound: List<WishlistGpsStill>,
    latitude: Double?,
    longitude: Double?,
    onSubmit: (() -> Unit)?,
    onSaved: () -> Unit,
    onDismiss: () -> Unit,
    viewModel: WishlistContributionViewModel = hiltViewModel(),
) {
    // Only still images with a non-blank uri are kept, and distinctBy keeps the first still for
    // each id. Preview indexes and selectedId refer to this filtered list, not to bound.
    val photos = remember(bound) {
        bound
            .filter { !it.isVideo && it.uri.isNotBlank() }
            .distinctBy { it.id }
    }
    // Keyed on all three inputs, so a change to any of them rebuilds the venue. The dimensions and
    // tag ids below are keyed on venue and follow it.
    val venue = remember(placeCategory, listCategory, placeName) {
        wishlistPoiVenueKind(placeCategory, listCategory, placeName)
    }
    val dimensions = remember(venue) { wishlistPoiSubscoreDimensions(venue) }
    val featureTagIds = remember(venue) { wishlistPoiFeatureTagIds(venue) }

    // A null or invalid incoming rating starts at 0.0. No star is filled then, because the first
    // star is 1.
    var rating5 by remember {
        mutableDoubleStateOf(rating?.takeIf(::wishlistRatingValid) ?: 0.0)
    }
    var comment by remember { mutableStateOf(existingComment) }
    var subscores by remember { mutableStateOf<Map<WishlistPoiDimension, Int>>(emptyMap()) }
    var featureTags by remember { mutableStateOf(emptySet<String>()) }
    var keywords by remember { mutableStateOf(emptyList<String>()) }
    var keywordDraft by remember { mutableStateOf("") }
    // Read once on first composition and read again only after a keyword save.
    var recentKeywords by remember { mutableStateOf(viewModel.memory.recentKeywords()) }
    var session by remember { mutableStateOf(WishlistPoiCandidateSession()) }
    var selectedId by remember { mutableStateOf<String?>(null) }
    var previewIndex by remember { mutableStateOf<Int?>(null) }
    var isSavingComment by remember { mutableStateOf(false) }
    var isSavingKeywords by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var creditRequest by remember { mutableStateOf<CreditRequest?>(null) }
    var creditPrompt by remember { mutableStateOf<SpendPrompt?>(null) }
    var showDiscardConfirmation by remember { mutableStateOf(false) }
    var commentFieldFocused by remember { mutableStateOf(false) }
    var keywordFieldFocused by remember { mutableStateOf(false) }

    val scope = rememberCoroutineScope()
    val sheetDensity = LocalDensity.current
    // Remembered so the offsets it tracks survive recomposition. The two pixel distances are
    // assigned on every composition, so a new density or screen height takes effect at once.
    val dismissGate = remember { WishlistContributionDismissGate() }
    dismissGate.dismissDistancePx = with(sheetDensity) {
        LocalConfiguration.current.screenHeightDp.dp.toPx() * WISHLIST_CONTRIBUTION_SHEET_DISMISS_FRACTION
    }
    dismissGate.settledSlopPx = with(sheetDensity) { 24.dp.toPx() }
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { target ->
            dismissGate.onConfirmValueChange(target, requestOffsetPx = dismissGate.lastSettledOffsetPx)
        },
    )
    // Assigned after creation because the gate exists before the sheet state whose callback calls
    // into it.
    dismissGate.sheetState = sheetState
    // SideEffect runs after each committed composition, so the settled offset is synced from state
    // that has actually been applied.
    SideEffect {
        dismissGate.syncSettledOffset(sheetState)
    }
    // Stays null until the title is first laid out.
    var sheetTitleBaseOffsetPx by remember { mutableStateOf<Float?>(null) }

    val submitFailed = stringResource(R.string.wishlist_poi_submit_failed)
    val composeFailed = stringResource(R.string.wishlist_poi_compose_failed)
    val composeSeparator = stringResource(R.string.wishlist_poi_compose_separator)
    val composeTerminator = stringResource(R.string.wishlist_poi_compose_terminator)

    // The two flags also serve as busy flags. isSavingComment covers submission and
    // isSavingKeywords covers candidate generation. While any of these runs, dismissal and most
    // actions are blocked.
    val hasPendingEdits = isSavingComment || isSavingKeywords
    val reviewPhrase = phraseLookup()
    val dimensionLabel = dimensionNameLookup()
    val featureTagPhrase = featurePhraseLookup()

    // Restores a saved draft, or the last published review, for this place.
    LaunchedEffect(poiId) {
        // A draft wins over the published review. If neither exists, the current state is left
        // untouched. The effect re-runs when poiId changes.
        val draft = viewModel.memory.loadDraft(poiId)
        val published = viewModel.memory.loadPublished(poiId)
        val payload = draft ?: published
        // Entries whose key maps to no dimension, or whose score is outside 1..5, are dropped. For
        // example, {known: 4, known2: 9, unknown: 3} restores only known → 4.
        val restoredSubscores = (payload?.subscores ?: emptyMap()).mapNotNull { (key, score) ->
            val dimension = wishlistPoiDimension(key) ?: return@mapNotNull null
            score.takeIf { it in 1..5 }?.let { dimension to it }
        }.toMap()
        val restoredFeatureTags = payload?.featureTagIds?.toSet() ?: emptySet()
        val restoredKeywords = payload?.keywords ?: emptyList()
        if (payload != null) {
            subscores = restoredSubscores
            featureTags = restoredFeatureTags
            keywords = restoredKeywords
        }
        if (draft != null) {
            // This must run before the signature below is built, so the signature uses the
            // restored rating. An invalid draft rating keeps the current value.
            rating5 = draft.rating.takeIf(::wishlistRatingValid) ?: rating5
            // An empty draft comment does not overwrite the incoming existingComment.
            if (draft.comment.isNotEmpty()) comment = draft.comment
            keywordDraft = draft.keywordDraft
            // An id that no longer matches a shown photo is not restored, so a photo that was
            // removed is never preselected.
            if (draft.selectedAssetId != null && photos.any { it.id == draft.selectedAssetId }) {
                selectedId = draft.selectedAssetId
            }
            // The stored batches are rebuilt and then checked against a signature of the restored
            // rating, scores, tags and keywords. Because draft is non-null here, these restored
            // values are the draft's own.
            session = WishlistPoiCandidateSession(
                batches = draft.batches,
                activeBatch = draft.activeBatch,
                signature = draft.signature,
            ).invalidateIfSignatureChanged(
                wishlistPoiReviewSignature(rating5, restoredSubscores, restoredFeatureTags, restoredKeywords),
            )
        }
    }

    // Re-runs on every focus change. Losing focus does nothing, so the sheet stays expanded.
    LaunchedEffect(commentFieldFocused, keywordFieldFocused) {
        if (commentFieldFocused || keywordFieldFocused) {
            sheetState.expand()
        }
    }

    // Dismiss requests are ignored while a save, submit or generation is running, and the sheet
    // stays open.
    ModalBottomSheet(
        onDismissRequest = {
            if (!hasPendingEdits) {
                onDismiss()
            }
        },
        sheetState = sheetState,
        containerColor = SysaTraColors.background,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = WishlistPoiSheetHorizontal.dp, vertical = WishlistPoiSheetVertical.dp),
            verticalArrangement = Arrangement.spacedBy(WishlistPoiSectionSpacing.dp),
        ) {
            Column(
                modifier = Modifier.onGloballyPositioned { coordinates ->
                    // Keeps the first position the title settled at.
                    val nextOffset = coordinates.positionInWindow().y
                    // Only the first reported position is kept. Later moves from scrolling or
                    // expansion do not replace it.
                    if (sheetTitleBaseOffsetPx == null) {
                        sheetTitleBaseOffsetPx = nextOffset
                    }
                },
            ) {
                SheetHeader(title = placeName, presets = emptyList())
            }
            // Null and blank parts are dropped before joining. For example, "A", " " and "B" give
            // "A, B".
            val placeDetails = listOfNotNull(placeAddress, placeRegion, placeSource).filter { it.isNotBlank() }
            if (placeDetails.isNotEmpty()) {
                Text(
                    text = placeDetails.joinToString(", "),
                    color = SysaTraColors.ink2,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            Text(
                text = stringResource(R.string.wishlist_poi_photos_hint),
                color = SysaTraColors.ink3,
                style = MaterialTheme.typography.bodySmall,
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // index points into the filtered photos, which is the same list PhotoPreviewDialog
                // receives.
                photos.forEachIndexed { index, still ->
                    AsyncImage(
                        model = still.uri,
                        contentDescription = formatWishlistPoiDate(still.capturedAt),
                        modifier = Modifier
                            .size(72.dp)
                            .clickable { previewIndex = index },
                        contentScale = ContentScale.Crop,
                    )
                }
            }

            Text(
                text = stringResource(R.string.wishlist_poi_star_hint),
                color = SysaTraColors.ink3,
                style = MaterialTheme.typography.bodySmall,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Star n is filled when n ≤ rating5, so a restored 3.5 fills stars 1 to 3. A tap
                // always sets a whole number.
                repeat(5) { index ->
                    val star = index + 1
                    val starDescription = stringResource(R.string.wishlist_poi_star_content_description, star)
                    Text(
                        text = if (star <= rating5) "\u2605" else "\u2606",
                        modifier = Modifier
                            .size(48.dp)
                            .clickable(enabled = isEditable) { rating5 = star.toDouble() }
                            .semantics { contentDescription = starDescription },
                        color = if (star <= rating5) SysaTraColors.accentGold else SysaTraColors.ink3,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 0.sp,
                    )
                }
            }

            dimensions.forEach { dimension ->
                val selected = subscores[dimension]
                Text(
                    text = dimensionLabel(dimension),
                    color = SysaTraColors.ink3,
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    for (score in 1..5) {
                        WishlistEditorialButton(
                            title = score.toString(),
                            onClick = { subscores = subscores + (dimension to score) },
                            enabled = isEditable,
                            style = if (score == selected) EditorialButtonStyle.SELECTED else EditorialButtonStyle.SECONDARY,
                        )
                    }
                }
            }

            WishlistChipFlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                featureTagIds.forEach { tagId ->
                    val label = featureTagPhrase(tagId)
                    val selected = tagId in featureTags
                    WishlistEditorialButton(
                        title = if (selected) {
                            stringResource(R.string.wishlist_poi_chip_selected, label)
                        } else {
                            label
                        },
                        onClick = {
                            featureTags = if (selected) featureTags - tagId else featureTags + tagId
                        },
                        enabled = isEditable,
                        style = if (selected) {
                            EditorialButtonStyle.SELECTED
                        } else {
                            EditorialButtonStyle.SECONDARY
                        },
                    )
                }
            }

            Text(
                text = stringResource(R.string.wishlist_poi_start_note_hint),
                color = SysaTraColors.ink2,
                style = MaterialTheme.typography.bodySmall,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                OutlinedTextField(
                    value = comment,
                    onValueChange = { comment = it },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = WishlistPoiComposerMinHeight.dp)
                        .onFocusChanged { commentFieldFocused = it.isFocused },
                    enabled = isEditable,
                    label = { Text(stringResource(R.string.wishlist_poi_comment_placeholder), maxLines = Int.MAX_VALUE, overflow = TextOverflow.Clip) },
                    minLines = 1,
                    maxLines = 3,
                    textStyle = MaterialTheme.typography.bodyMedium.copy(fontSize = 12.sp),
                )
                WishlistEditorialButton(
                    title = stringResource(R.string.wishlist_poi_save_comment),
                    onClick = {
                        if (!isSavingComment) {
                            isSavingComment = true
                            // The finally block resets the flag even when saveComment throws or
                            // the scope is cancelled. A false result shows an error and keeps the
                            // typed comment.
                            scope.launch {
                                try {
                                    if (!viewModel.saveComment(poiId, comment)) {
                                        errorMessage = submitFailed
                                    }
                                } finally {
                                    isSavingComment = false
                                }
                            }
                        }
                    },
                    enabled = isEditable && !hasPendingEdits && comment.isNotBlank(),
                    style = EditorialButtonStyle.PRIMARY,
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                OutlinedTextField(
                    value = keywordDraft,
                    onValueChange = { keywordDraft = it },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = WishlistPoiComposerMinHeight.dp)
                        .onFocusChanged { keywordFieldFocused = it.isFocused },
                    enabled = isEditable,
                    label = { Text(stringResource(R.string.wishlist_poi_tag_input_label), maxLines = Int.MAX_VALUE, overflow = TextOverflow.Clip) },
                    singleLine = false,
                    minLines = 1,
                    maxLines = 3,
                    textStyle = MaterialTheme.typography.bodyMedium.copy(fontSize = 12.sp),
                )
                WishlistEditorialButton(
                    title = stringResource(R.string.wishlist_poi_save_keywords),
                    onClick = {
                        if (!isSavingKeywords) {
                            isSavingKeywords = true
                            scope.launch {
                                try {
                                    // The returned list replaces keywords. If the call throws, the
                                    // lines after it are skipped, so the draft text is kept.
                                    keywords = viewModel.saveKeywords(poiId, keywordDraft)
                                    keywordDraft = ""
                                    // Reloaded so the suggestion chips include what was just
                                    // saved.
                                    recentKeywords = viewModel.memory.recentKeywords()
                                } finally {
                                    isSavingKeywords = false
                                }
                            }
                        }
                    },
                    enabled = isEditable && !isSavingKeywords && keywordDraft.isNotBlank(),
                    style = if (keywordDraft.isBlank()) {
                        EditorialButtonStyle.SECONDARY
                    } else {
                        EditorialButtonStyle.PRIMARY
                    },
                )
            }

            if (keywords.isNotEmpty()) {
                WishlistChipFlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    keywords.forEach { tag ->
                        WishlistEditorialButton(
                            title = stringResource(R.string.wishlist_poi_chip_removable, tag),
                            onClick = { keywords = keywords - tag },
                            enabled = isEditable,
                            style = EditorialButtonStyle.SELECTED,
                        )
                    }
                }
            }

            if (recentKeywords.isEmpty()) {
                Text(
                    text = stringResource(R.string.wishlist_poi_no_text_memory_hint),
                    color = SysaTraColors.ink2,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                WishlistChipFlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    recentKeywords.forEach { keyword ->
                        WishlistEditorialButton(
                            title = stringResource(R.string.wishlist_poi_chip_addable, keyword),
                            onClick = {
                                keywords = (keywords + keyword).distinct()
                            },
                            enabled = isEditable,
                            style = EditorialButtonStyle.SECONDARY,
                        )
                    }
                }
            }

            // Batch controls appear only once at least one batch exists. The label is 1-based, so
            // activeBatch 0 of 3 reads "v1 / 3". Each arrow is disabled at its end.
            if (session.batches.isNotEmpty()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = wishlistContributionVersionLabel(session.activeBatch + 1, session.batches.size),
                        color = SysaTraColors.ink3,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.weight(1f))
                    WishlistEditorialButton(
                        title = stringResource(R.string.wishlist_poi_previous_batch),
                        onClick = { session = session.cycleActiveBatch(-1) },
                        enabled = session.activeBatch > 0,
                        style = EditorialButtonStyle.SECONDARY,
                    )
                    WishlistEditorialButton(
                        title = stringResource(R.string.wishlist_poi_next_batch),
                        onClick = { session = session.cycleActiveBatch(1) },
                        enabled = session.activeBatch < session.batches.lastIndex,
                        style = EditorialButtonStyle.SECONDARY,
                    )
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Opens the credit prompt. Generation starts only after the prompt is confirmed.
                WishlistEditorialButton(
                    title = stringResource(R.string.wishlist_poi_start_generate),
                    onClick = { creditPrompt = SpendPrompt.Generate },
                    enabled = isEditable && photos.isNotEmpty() && !hasPendingEdits,
                    style = EditorialButtonStyle.SECONDARY,
                )
                WishlistEditorialButton(
                    title = stringResource(R.string.wishlist_poi_compose_comment),
                    onClick = {
                        creditRequest = CreditRequest(
                            venue = venue,
                            photos = photos.map(WishlistGpsStill::forCompose),
                            candidateIntent = WishlistPoiCandidateIntent.Refresh,
                        )
                    },
                    enabled = isEditable && !hasPendingEdits,
                    style = EditorialButtonStyle.SECONDARY,
                )
                WishlistEditorialButton(
                    title = stringResource(R.string.wishlist_poi_discard_title),
                    onClick = { showDiscardConfirmation = true },
                    enabled = !hasPendingEdits,
                    style = EditorialButtonStyle.SECONDARY,
                )
            }

            WishlistEditorialButton(
                title = stringResource(R.string.wishlist_poi_submit_contribution),
                onClick = {
                    onSubmit?.invoke()
                    isSavingComment = true
                    scope.launch {
                        try {
                            // Sends bound unfiltered as the photos, while selectedId comes from
                            // the filtered list.
                            val saved = viewModel.submitContribution(
                                poiId = poiId,
                                placeName = placeName,
                                venue = venue,
                                rating = rating5,
                                comment = comment,
                                subscores = subscores,
                                featureTagIds = featureTags,
                                keywords = keywords,
                                selectedAssetId = selectedId,
                                photos = bound,
                                latitude = latitude,
                                longitude = longitude,
                            )
                            // The draft is cleared before the callbacks run. onSaved is called
                            // before onDismiss. A false result keeps every edit and shows an
                            // error.
                            if (saved) {
                                viewModel.memory.clearDraft(poiId)
                                onSaved()
                                onDismiss()
                            } else {
                                errorMessage = submitFailed
                            }
                        } finally {
                            // The flag is reset even if submitContribution throws, so the sheet
                            // cannot stay locked.
                            isSavingComment = false
                        }
                    }
                },
                enabled = isEditable && !hasPendingEdits && wishlistRatingValid(rating5),
                modifier = Modifier.heightIn(WishlistPoiSubmitButtonMinHeight.dp),
                style = EditorialButtonStyle.PRIMARY,
            )
        }
    }

    // Shown while previewIndex is set. Closing the preview clears it.
    previewIndex?.let { index ->
        PhotoPreviewDialog(
            photos = photos,
            initialIndex = index,
            selectedId = selectedId,
            onSelect = { selectedId = it },
            onDismiss = { previewIndex = null },
        )
    }
    errorMessage?.let { message ->
        AlertDialog(
            onDismissRequest = { errorMessage = null },
            confirmButton = {
                TextButton(onClick = { errorMessage = null }) {
                    Text(text = stringResource(R.string.common_ok), color = SysaTraColors.brandPrimary)
                }
            },
            title = {
                Text(stringResource(R.string.wishlist_poi_submit_failed), maxLines = Int.MAX_VALUE, overflow = TextOverflow.Clip)
            },
            text = {
                Text(
                    message,
                    color = SysaTraColors.ink2,
                    maxLines = Int.MAX_VALUE,
                    overflow = TextOverflow.Clip,
                )
            },
        )
    }
    creditRequest?.let { request ->
        AlertDialog(
            onDismissRequest = { creditRequest = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        creditRequest = null
                        // Builds the comment from the chosen scores, tags and keywords.
                        val sentences = buildList {
                            // Scores come out in map insertion order. Adding a new dimension
                            // appends it, and changing an existing score keeps its place.
                            subscores.forEach { (dimension, score) -> add(reviewPhrase(dimension, score)) }
                            // Tags follow featureTagIds order, not the order they were tapped.
                            featureTagIds.filter { it in featureTags }.forEach { add(featureTagPhrase(it)) }
                            addAll(keywords)
                            // Unsaved draft text is included after trimming. For example, two
                            // scores, one tag and the keyword "quiet" give four sentences, joined
                            // with the separator, with the terminator added once at the end.
                            if (keywordDraft.isNotBlank()) add(keywordDraft.trim())
                        }
                        if (sentences.isNotEmpty() && request.venue == venue) {
                            // The comment is overwritten only when there is at least one sentence
                            // and the venue still matches the one captured when the dialog opened.
                            comment = sentences.joinToString(composeSeparator) + composeTerminator
                        }
                    },
                ) { Text(stringResource(R.string.wishlist_poi_start_generate), color = SysaTraColors.brandPrimary, maxLines = Int.MAX_VALUE, overflow = TextOverflow.Clip) }
            },
            dismissButton = {
                TextButton(onClick = { creditRequest = null }) { Text(stringResource(R.string.wishlist_poi_cancel), maxLines = Int.MAX_VALUE, overflow = TextOverflow.Clip) }
            },
            title = { Text(stringResource(R.string.wishlist_poi_generation_credit_title), maxLines = Int.MAX_VALUE, overflow = TextOverflow.Clip) },
        )
    }
    // Copied to a local so it can be smart-cast and kept by the coroutine after creditPrompt is
    // set to null.
    val prompt = creditPrompt
    if (prompt != null) {
        AlertDialog(
            onDismissRequest = { creditPrompt = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        creditPrompt = null
                        isSavingKeywords = true
                        scope.launch {
                            try {
                                // Credits are allowed only on this confirmed path. A null result
                                // shows composeFailed. Otherwise the session is replaced with the
                                // generated package. isSavingKeywords acts as the busy flag during
                                // the call.
                                val generated = viewModel.generateCandidatePackage(poiId, venue, prompt.candidateIntent, allowCredits = true)
                                if (generated == null) {
                                    errorMessage = composeFailed
                                } else {
                                    session = session.clearTransient(poiId, generated)
                                }
                            } finally {
                                isSavingKeywords = false
                            }
                        }
                    },
                ) {
                    Text(
                        stringResource(prompt.confirmTextRes),
                        color = SysaTraColors.brandPrimary,
                        maxLines = Int.MAX_VALUE,
                        overflow = TextOverflow.Clip,
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { creditPrompt = null }) {
                    Text(stringResource(R.string.wishlist_poi_cancel), maxLines = Int.MAX_VALUE, overflow = TextOverflow.Clip)
                }
            },
            title = { Text(prompt.title, maxLines = Int.MAX_VALUE, overflow = TextOverflow.Clip) },
            text = {
                Text(
                    prompt.body,
                    color = SysaTraColors.ink2,
                    maxLines = Int.MAX_VALUE,
                    overflow = TextOverflow.Clip,
                )
            },
        )
    }
    if (showDiscardConfirmation) {
        AlertDialog(
            onDismissRequest = { showDiscardConfirmation = false },
            confirmButton = {
                TextButton(onClick = { showDiscardConfirmation = false }) {
                    Text(
                        text = stringResource(R.string.wishlist_poi_discard_confirm),
                        color = SysaTraColors.brandPrimary,
                    )
                }
            },
            title = { Text(stringResource(R.string.wishlist_poi_discard_title), maxLines = Int.MAX_VALUE, overflow = TextOverflow.Clip) },
            text = {
                Text(
                    text = stringResource(R.string.wishlist_poi_discard_body),
                    color = SysaTraColors.ink2,
                    maxLines = Int.MAX_VALUE,
                    overflow = TextOverflow.Clip,
                )
            },
        )
    }
}

/**
 * Full-screen viewer with its own page index. The index is remembered without a key, so a new
 * initialIndex passed while the dialog is open is ignored.
 */
@Composable
private fun PhotoPreviewDialog(
    photos: List<WishlistGpsStill>,
    initialIndex: Int,
    selectedId: String?,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    var index by remember { mutableStateOf(initialIndex) }
    // An out-of-range index renders nothing, including no dialog.
    val photo = photos.getOrNull(index) ?: return
    val hasPrevious = index > 0
    val hasNext = index < photos.lastIndex

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
        content = {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(SysaTraColors.ink6)
                    .pointerInput(photos.size) {
                        // Drag distance is summed over one gesture and reset at both its start and
                        // its end. Negative values mean a leftward swipe.
                        var totalDrag = 0f
                        detectHorizontalDragGestures(
                            onDragStart = { totalDrag = 0f },
                            onHorizontalDrag = { change, dragAmount ->
                                change.consume()
                                totalDrag += dragAmount
                            },
                            onDragEnd = {
                                when {
                                    // Leftward past the threshold moves to the next photo, and
                                    // rightward moves to the previous one. Shorter drags, or drags
                                    // at either end of the list, change nothing.
                                    totalDrag <= -WishlistPoiDragThreshold && hasNext -> index += 1
                                    totalDrag >= WishlistPoiDragThreshold && hasPrevious -> index -= 1
                                }
                                totalDrag = 0f
                            },
                        )
                    },
                contentAlignment = Alignment.Center,
            ) {
                AsyncImage(
                    model = photo.displayImageRequest(context),
                    contentDescription = stringResource(R.string.wishlist_poi_photo_preview_title),
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )

                Row(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .fillMaxWidth()
                        .padding(18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A 1-based counter formatted with the device locale. For example, index 0 of
                    // 5 shows "1/5".
                    MetaPill(
                        text = String.format(Locale.getDefault(), "%d/%d", index + 1, photos.size),
                        modifier = Modifier.weight(1f),
                    )
                    IconButton(onClick = onDismiss) {
                        Icon(
                            painter = painterResource(R.drawable.svg_close),
                            contentDescription = stringResource(R.string.wishlist_poi_cancel),
                            tint = Color.White,
                        )
                    }
                }

                if (hasPrevious) {
                    IconButton(
                        onClick = { index -= 1 },
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .padding(start = 8.dp),
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.svg_chevron_left),
                            contentDescription = stringResource(R.string.wishlist_poi_navigate_previous_photo),
                            tint = Color.White,
                        )
                    }
                }
                if (hasNext) {
                    IconButton(
                        onClick = { index += 1 },
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .padding(end = 8.dp),
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.svg_chevron_right),
                            contentDescription = stringResource(R.string.wishlist_poi_navigate_next_photo),
                            tint = Color.White,
                        )
                    }
                }

                // Built once and used both as the visible label and as the semantics description.
                val setMainPhotoText = stringResource(
                    R.string.wishlist_poi_set_main_photo,
                    wishlistPoiRecapText(photo.capturedAt, photo.dateKnown),
                )
                // The currently selected photo is drawn in gold. Tapping reports this photo's id
                // without closing the dialog.
                Button(
                    onClick = { onSelect(photo.id) },
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(24.dp)
                        .heightIn(2.dp)
                        .semantics {
                            contentDescription = setMainPhotoText
                        },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (photo.id == selectedId) SysaTraColors.accentGold else SysaTraColors.background,
                        contentColor = if (photo.id == selectedId) SysaTraColors.ink6 else SysaTraColors.ink5,
                    ),
                ) {
                    Text(
                        text = setMainPhotoText,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        },
    )
}

/**
 * Expects an already 1-based batch number.
 */
private fun wishlistContributionVersionLabel(activeBatch: Int, count: Int): String =
    "v$activeBatch / $count"

/**
 * Snapshot taken when the compose dialog opens. Its venue gates whether the composed text is
 * applied.
 */
private data class CreditRequest(
    val venue: WishlistPoiVenue,
    val photos: List<WishlistPoiPhotoSubmission>,
    val candidateIntent: WishlistPoiCandidateIntent,
)

/**
 * Each prompt carries the confirm label resource and the candidate intent passed to
 * generateCandidatePackage.
 */
private sealed class SpendPrompt(val title: String, val body: String, val confirmTextRes: Int, val candidateIntent: WishlistPoiCandidateIntent) {
    object Submit : SpendPrompt(
        title = "",
        body = "",
        confirmTextRes = R.string.wishlist_poi_submit_contribution,
        candidateIntent = WishlistPoiCandidateIntent.Refresh,
    )

    object Generate : SpendPrompt(
        title = "",
        body = "",
        confirmTextRes = R.string.wishlist_poi_start_generate,
        candidateIntent = WishlistPoiCandidateIntent.Refresh,
    )
}

// Content of the contribution bottom sheet: header bar, the scrolling review and
// photo cards with the withdraw actions, and the publish button.
@Composable
private fun ColumnScope.WishlistContributionSheetContent(
    isSubmitting: Boolean,
    scope: CoroutineScope,
    model: WishlistContributionViewModel,
    placeId: String,
    photos: List<String>,
    isNewPlace: Boolean,
    existingPhoto: String?,
    photoIds: List<String>,
    latitude: Double?,
    longitude: Double?,
    onPublished: () -> Unit,
    onClose: () -> Unit,
    title: String,
    ratingState: MutableDoubleState,
    reviewState: MutableState<String>,
    dimensionsState: MutableState<Map<WishlistPoiDimension, Int>>,
    tagsState: MutableState<Set<String>>,
    keywordsState: MutableState<List<String>>,
    queryState: MutableState<String>,
    photoState: MutableState<String?>,
    candidateState: MutableState<WishlistPoiCandidateSession>,
    dimensionOptions: List<WishlistPoiDimension>,
    tagOptions: List<String>,
    onTagOption: (String) -> Unit,
    onTagInfo: (String) -> Unit,
    venue: WishlistPoiVenue,
    placeName: String,
    dimensionTag: (WishlistPoiDimension, Int) -> String?,
    placeAddress: String,
    placeCategory: String,
    photoCaption: String,
    onPickPhoto: () -> Unit,
    existingRating: Double?,
    dirtyState: MutableState<Boolean>,
    pendingState: MutableState<Boolean>,
    aiExpandedState: MutableState<Boolean>,
    suggestionsState: MutableState<List<String>>,
    reviewFocusState: MutableState<Boolean>,
    aiLoadingState: MutableState<Boolean>,
    aiErrorState: MutableState<String?>,
    generatedState: MutableState<String?>,
    photoTapState: MutableState<Int?>,
    contributionId: String,
    publishingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
) {
    // The body below takes weight 1f inside this full-height column, so only the body scrolls. The
    // footer stays pinned above the navigation bar.
    Column(
        modifier = Modifier.fillMaxHeight(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header bar.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 0.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Cancel and Save are disabled while submitting, so the sheet can't be closed or a
            // draft written in the middle of a publish or withdraw.
            TextButton(onClick = onClose, enabled = !isSubmitting) {
                Text(stringResource(R.string.wishlist_poi_cancel))
            }
            // The title takes the space left between the two buttons. Keeping it to one ellipsized
            // line stops a long title from pushing the buttons off the row.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = SysaTraColors.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The draft is saved from the current state holders, including the candidate session
            // and the unsubmitted query.
            TextButton(
                onClick = {
                    saveDraft(
                        model, placeId, onClose, ratingState, reviewState, dimensionsState,
                        tagsState, keywordsState, queryState, photoState, candidateState,
                    )
                },
                enabled = !isSubmitting,
            ) {
                Text(stringResource(R.string.wishlist_poi_save))
            }
        }

        // Sheet body.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Both compose actions are enabled only while no candidate session is pending, so a
            // second generation can't start over suggestions not yet accepted or dismissed.
            // Tag-based generation counts the tags derived from the dimension scores plus the
            // selected tags. With two derived tags and three selected tags, the count is 5.
            ReviewCard(
                ratingState.doubleValue,
                { next ->
                    onRatingChanged(
                        ratingState, dirtyState, pendingState, candidateState,
                        dimensionsState, tagsState, keywordsState, next,
                    )
                },
                dimensionOptions,
                dimensionsState.value,
                { dimension, value ->
                    onDimensionChanged(
                        dimensionsState, dirtyState, pendingState, candidateState,
                        ratingState, tagsState, keywordsState, dimension, value,
                    )
                },
                tagOptions,
                tagsState.value,
                { tag ->
                    onTagToggled(
                        tagsState, dirtyState, pendingState, candidateState,
                        ratingState, dimensionsState, keywordsState, tag,
                    )
                },
                onTagOption,
                onTagInfo,
                keywordsState.value,
                queryState.value,
                { text -> onQueryChanged(queryState, dirtyState, pendingState, text) },
                { expanded -> onAiExpandedChanged(aiExpandedState, expanded) },
                suggestionsState.value,
                when (venue) {
                    // This `when` covers every venue. A new venue needs its own keyword label here
                    // before this compiles.
                    WishlistPoiVenue.Dining -> stringResource(R.string.wishlist_poi_keyword_dining)
                    WishlistPoiVenue.Lodging -> stringResource(R.string.wishlist_poi_keyword_lodging)
                    WishlistPoiVenue.Other -> stringResource(R.string.wishlist_poi_keyword_other)
                },
                {
                    // Adding a keyword draws on the typed query and the current suggestion list,
                    // and marks the form dirty.
                    onAddKeyword(
                        model, queryState, keywordsState, suggestionsState, dirtyState,
                        pendingState, candidateState, ratingState, dimensionsState, tagsState,
                    )
                },
                { keyword ->
                    onRemoveKeyword(
                        keywordsState, dirtyState, pendingState, candidateState,
                        ratingState, dimensionsState, tagsState, keyword,
                    )
                },
                { suggestion ->
                    onSuggestionPicked(
                        model, keywordsState, suggestionsState, dirtyState, pendingState,
                        candidateState, ratingState, dimensionsState, tagsState, suggestion,
                    )
                },
                { onRefreshSuggestions(model, suggestionsState) },
                reviewState.value,
                { text -> onReviewTextChanged(reviewState, text) },
                { focused -> onReviewFocusChanged(reviewFocusState, focused) },
                placeName,
                wishlistPoiAiAvailability(ratingState.doubleValue) == WishlistPoiComposeAvailability.Ready &&
                    !pendingState.value,
                wishlistPoiTagAvailability(
                    ratingState.doubleValue,
                    derived(venue, dimensionTag, dimensionsState).size + tagsState.value.size,
                    keywordsState.value.size,
                    queryState.value,
                ) == WishlistPoiComposeAvailability.Ready && !pendingState.value,
                !wishlistRatingValid(ratingState.doubleValue),
                pendingState.value,
                candidateState.value.hasCandidates,
                candidateState.value,
                { onGenerateWithAi(model, scope, aiLoadingState, aiErrorState) },
                {
                    // Text built from tags uses the address, category, venue and current
                    // selections. It goes into the generated-text state for the user to apply; it
                    // doesn't replace the review directly.
                    onGenerateFromTags(
                        reviewState, generatedState, placeAddress, placeCategory, venue, dimensionTag,
                        dimensionsState, tagOptions, tagsState, onTagOption, keywordsState, queryState,
                    )
                },
                { text -> onApplyGenerated(reviewState, generatedState, text) },
                { onAcceptCandidates(candidateState) },
                { onDismissCandidates(candidateState) },
                !isSubmitting,
            )

            // A blank existing photo is passed as null, so the card treats it as no existing
            // photo. The withdraw-photo link below uses the same blank check.
            PhotoCard(
                photos,
                photoState.value,
                if (!existingPhoto.isNullOrBlank()) existingPhoto else null,
                photoCaption,
                onPickPhoto,
                !isSubmitting,
                { index, tap -> onPhotoTapped(photos, photoTapState, photoState, index, tap) },
            )

            // Withdraw actions for an already published review or photo.
            if (wishlistRatingValid(existingRating) || !existingPhoto.isNullOrBlank()) {
                // This block appears only when there is something published to withdraw. Each link
                // is shown on its own condition, so either link can appear without the other.
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (wishlistRatingValid(existingRating)) {
                        Text(
                            text = stringResource(R.string.wishlist_poi_withdraw_review),
                            modifier = Modifier.clickable(enabled = !isSubmitting) {
                                // Disabled while submitting, so a withdraw can't start during a
                                // publish or another withdraw.
                                withdrawReview(
                                    scope, publishingState, model, placeId, onPublished,
                                    onClose, contributionId, errorState,
                                )
                            },
                            color = SysaTraColors.error,
                            fontSize = 13.sp,
                        )
                    }
                    if (!existingPhoto.isNullOrBlank()) {
                        Text(
                            text = stringResource(R.string.wishlist_poi_withdraw_photo),
                            modifier = Modifier.clickable(enabled = !isSubmitting) {
                                withdrawPhoto(
                                    scope, publishingState, model, placeId, onPublished,
                                    onClose, contributionId, errorState,
                                )
                            },
                            color = SysaTraColors.error,
                            fontSize = 13.sp,
                        )
                    }
                }
            }
        }

        // Footer + actions.
        val publishEnabled = (wishlistRatingValid(ratingState.doubleValue) ||
            photoState.value != null) && !isSubmitting
        HorizontalDivider(color = SysaTraColors.border)
        // Publish needs a valid rating or a newly picked photo. Review text, tags or keywords
        // alone never enable it. The same flag dims the background to 0.45 alpha and disables the
        // click, so the button's look always matches whether it reacts.
        Box(
            modifier = Modifier
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(SysaTraColors.primary.copy(alpha = if (publishEnabled) 1f else 0.45f))
                .clickable(enabled = publishEnabled) {
                    publish(
                        scope, publishingState, model, placeId, photos, isNewPlace, existingPhoto,
                        photoIds, latitude, longitude, onPublished, onClose, ratingState, reviewState,
                        photoState, dimensionsState, tagsState, keywordsState, queryState,
                        candidateState, errorState,
                    )
                }
                .padding(vertical = 14.dp),
            contentAlignment = Alignment.Center,
        ) {
            // While publishing, the label is swapped for an 18dp spinner inside the same padded
            // box, so the button keeps its height.
            if (publishingState.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            } else {
                Text(
                    text = stringResource(R.string.wishlist_poi_publish),
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Stores the current sheet inputs as a draft under the given key, then closes the sheet.
 */
private fun saveDraftAndDismiss(
  model: WishlistContributionViewModel,
  draft: String,
  onDismiss: () -> Unit,
  rating: MutableDoubleState,
  dimensionScores: MutableState<Map<WishlistPoiDimension, Int>>,
  selectedIds: MutableState<Set<String>>,
  keywords: MutableState<List<String>>,
  note: MutableState<String>,
  photoSelection: MutableState<String>,
  previewIndex: MutableState<Int?>,
  candidateSession: MutableState<WishlistPoiCandidateSession>,
) {
  // The draft is saved before onDismiss runs, so the snapshot reads the values as they stand when
  // the user closes the sheet.
  model.memory.saveDraft(
    draft,
    snapshot(
      rating,
      dimensionScores,
      selectedIds,
      keywords,
      note,
      photoSelection,
      previewIndex,
      candidateSession,
    ),
  )
  onDismiss()
}

private fun onRatingChanged(
  rating: MutableDoubleState,
  candidateSession: MutableState<WishlistPoiCandidateSession>,
  pendingSuggestion: MutableState<String?>,
  composeRequest: MutableState<ComposeRequest?>,
  dimensionScores: MutableState<Map<WishlistPoiDimension, Int>>,
  selectedIds: MutableState<Set<String>>,
  keywords: MutableState<List<String>>,
  value: Double,
) {
  setRating(rating, value)
  // The rating is written before invalidation, so invalidateForInput already sees the new value.
  // Every input edit below follows this same order.
  invalidateForInput(candidateSession, pendingSuggestion, composeRequest, rating, dimensionScores, selectedIds, keywords)
}

private fun toggleDimensionScore(
  dimensionScores: MutableState<Map<WishlistPoiDimension, Int>>,
  candidateSession: MutableState<WishlistPoiCandidateSession>,
  pendingSuggestion: MutableState<String?>,
  composeRequest: MutableState<ComposeRequest?>,
  rating: MutableDoubleState,
  selectedIds: MutableState<Set<String>>,
  keywords: MutableState<List<String>>,
  dimension: WishlistPoiDimension,
  value: Int,
) {
  val current = currentDimensionScores(dimensionScores)[dimension]
  // Tapping the score a dimension already holds clears that dimension, and any other score
  // replaces it. With {A→3}, tapping 3 gives {} and tapping 4 gives {A→4}.
  val next = if (current == value) {
    currentDimensionScores(dimensionScores) - dimension
  } else {
    currentDimensionScores(dimensionScores) + (dimension to value)
  }
  setDimensionScores(dimensionScores, next)
  invalidateForInput(candidateSession, pendingSuggestion, composeRequest, rating, dimensionScores, selectedIds, keywords)
}

private fun toggleSelectedId(
  selectedIds: MutableState<Set<String>>,
  candidateSession: MutableState<WishlistPoiCandidateSession>,
  pendingSuggestion: MutableState<String?>,
  composeRequest: MutableState<ComposeRequest?>,
  rating: MutableDoubleState,
  dimensionScores: MutableState<Map<WishlistPoiDimension, Int>>,
  keywords: MutableState<List<String>>,
  id: String,
) {
  val current = currentSelectedIds(selectedIds)
  // Toggles membership, so tapping the same id twice restores the original set.
  val next = if (id in current) current - id else current + id
  setSelectedIds(selectedIds, next)
  invalidateForInput(candidateSession, pendingSuggestion, composeRequest, rating, dimensionScores, selectedIds, keywords)
}

/**
 * Keyword length cap, applied both while typing and on submit.
 */
private const val MAX_KEYWORD_LENGTH = 12

private fun onKeywordInputChanged(
  keywordInput: MutableState<String>,
  aiJob: MutableState<Job?>,
  aiRunning: MutableState<Boolean>,
  value: String,
) {
  // Input is cut to 12 characters as it is typed, so "waterfallview" (13) becomes "waterfallvie".
  setKeywordInput(keywordInput, value.take(MAX_KEYWORD_LENGTH))
  // Any edit to the keyword text cancels a running AI job and clears the running flag.
  currentAiJob(aiJob)?.cancel()
  setAiRunning(aiRunning, false)
}

private fun onKeywordFocusChanged(
  keywordFocused: MutableState<Boolean>,
  focused: Boolean,
) {
  setKeywordFocused(keywordFocused, focused)
}

private fun submitKeyword(
  model: WishlistContributionViewModel,
  keywordInput: MutableState<String>,
  keywords: MutableState<List<String>>,
  recentKeywords: MutableState<List<String>>,
  candidateSession: MutableState<WishlistPoiCandidateSession>,
  pendingSuggestion: MutableState<String?>,
  composeRequest: MutableState<ComposeRequest?>,
  rating: MutableDoubleState,
  dimensionScores: MutableState<Map<WishlistPoiDimension, Int>>,
  selectedIds: MutableState<Set<String>>,
) {
  // Surrounding whitespace is dropped, and blank input adds nothing and leaves the field as it is.
  val word = currentKeywordInput(keywordInput).trim()
  if (word.isEmpty()) return
  val capped = word.take(MAX_KEYWORD_LENGTH)
  setKeywords(keywords, wishlistPoiAdoptKeyword(currentKeywords(keywords), capped))
  // Memory records the trimmed word as entered. Only the keyword added to the list is capped.
  model.memory.recordKeyword(word)
  // The recent list is re-read from memory rather than patched locally, so it follows whatever
  // order and limit memory keeps.
  setRecentKeywords(recentKeywords, model.memory.recentKeywords())
  // The field is cleared only after a non-blank word has been adopted.
  setKeywordInput(keywordInput, "")
  invalidateForInput(candidateSession, pendingSuggestion, composeRequest, rating, dimensionScores, selectedIds, keywords)
}

private fun removeKeyword(
  keywords: MutableState<List<String>>,
  candidateSession: MutableState<WishlistPoiCandidateSession>,
  pendingSuggestion: MutableState<String?>,
  composeRequest: MutableState<ComposeRequest?>,
  rating: MutableDoubleState,
  dimensionScores: MutableState<Map<WishlistPoiDimension, Int>>,
  selectedIds: MutableState<Set<String>>,
  keyword: String,
) {
  // Matching ignores case, so removing "Sunset" also drops "sunset" and "SUNSET".
  val next = currentKeywords(keywords).filterNot { it.equals(keyword, ignoreCase = true) }
  setKeywords(keywords, next)
  invalidateForInput(candidateSession, pendingSuggestion, composeRequest, rating, dimensionScores, selectedIds, keywords)
}

private fun selectKeyword(
  model: WishlistContributionViewModel,
  keywords: MutableState<List<String>>,
  recentKeywords: MutableState<List<String>>,
  candidateSession: MutableState<WishlistPoiCandidateSession>,
  pendingSuggestion: MutableState<String?>,
  composeRequest: MutableState<ComposeRequest?>,
  rating: MutableDoubleState,
  dimensionScores: MutableState<Map<WishlistPoiDimension, Int>>,
  selectedIds: MutableState<Set<String>>,
  keyword: String,
) {
  // Unlike submitKeyword, the keyword is adopted as given, without trimming or the length cap.
  setKeywords(keywords, wishlistPoiAdoptKeyword(currentKeywords(keywords), keyword))
  model.memory.recordKeyword(keyword)
  setRecentKeywords(recentKeywords, model.memory.recentKeywords())
  invalidateForInput(candidateSession, pendingSuggestion, composeRequest, rating, dimensionScores, selectedIds, keywords)
}

private fun clearKeywords(
  model: WishlistContributionViewModel,
  recentKeywords: MutableState<List<String>>,
) {
  // Only the remembered recent keywords are cleared. Keywords already on this contribution stay,
  // and no invalidation is needed.
  model.memory.clearKeywords()
  setRecentKeywords(recentKeywords, emptyList())
}

private fun onNoteChanged(note: MutableState<String>, value: String) {
  // Notes are capped at 200 characters. Adopting a suggestion applies the same cap.
  setNote(note, value.take(200))
}

private fun onNoteFocusChanged(noteFocused: MutableState<Boolean>, focused: Boolean) {
  setNoteFocused(noteFocused, focused)
}

private fun onAiClicked(
  model: WishlistContributionViewModel,
  scope: CoroutineScope,
  aiRunning: MutableState<Boolean>,
  creditPrompt: MutableState<CreditPrompt?>,
) {
  beginAi(model, scope, aiRunning, creditPrompt)
}

// A non-blank note is not overwritten directly; the user is asked first.
private fun onTagsClicked(
  note: MutableState<String>,
  composeRequest: MutableState<ComposeRequest?>,
  name: String,
  address: String,
  venue: WishlistPoiVenue,
  buildTags: (String, String) -> List<String>,
  keywords: MutableState<List<String>>,
  photos: List<WishlistGpsStill>,
  photoSelection: MutableState<String>,
  onApplied: (String) -> Unit,
  aiRunning: MutableState<Boolean>,
  creditPrompt: MutableState<CreditPrompt?>,
) {
  // A whitespace-only note counts as empty, so tags are applied without asking.
  if (currentNote(note).isNotBlank()) {
    setComposeRequest(composeRequest, ComposeRequest.Tags)
  } else {
    applyTags(
      name,
      address,
      venue,
      buildTags,
      keywords,
      photos,
      photoSelection,
      onApplied,
      aiRunning,
      creditPrompt,
      note,
    )
  }
}

// Asks before replacing a different, non-empty note with the suggestion.
private fun onAdoptClicked(
  note: MutableState<String>,
  composeRequest: MutableState<ComposeRequest?>,
  suggestion: String,
) {
  val current = currentNote(note).trim()
  // The note is trimmed before comparing, so a note differing only in surrounding spaces is
  // replaced without a prompt.
  if (current.isNotEmpty() && current != suggestion) {
    setComposeRequest(composeRequest, ComposeRequest.Adopt(suggestion))
  } else {
    setNote(note, suggestion.take(200))
  }
}

private fun selectPreviousCandidate(candidateSession: MutableState<WishlistPoiCandidateSession>) {
  setCandidateSession(candidateSession, currentCandidateSession(candidateSession).selectPrevious())
}

private fun selectNextCandidate(candidateSession: MutableState<WishlistPoiCandidateSession>) {
  setCandidateSession(candidateSession, currentCandidateSession(candidateSession).selectNext())
}

private fun onPhotoTap(
  photos: List<WishlistGpsStill>,
  previewIndex: MutableState<Int?>,
  photoSelection: MutableState<String>,
  index: Int,
  tap: WishlistPoiPhotoTap,
) {
  // Index must be within photos. The lookup runs before the tap kind is checked, so an invalid
  // index fails even for Preview.
  val photo = photos[index]
  when (tap) {
    WishlistPoiPhotoTap.Preview -> setPreviewIndex(previewIndex, index)
    WishlistPoiPhotoTap.Toggle -> setPhotoSelection(
      photoSelection,
      wishlistPoiToggledPhoto(currentPhotoSelection(photoSelection), photo.id),
    )
  }
}

private fun startTagsAi(
  scope: CoroutineScope,
  aiRunning: MutableState<Boolean>,
  model: WishlistContributionViewModel,
  poiId: String,
  onSubmitted: () -> Unit,
  onDismiss: () -> Unit,
  address: String,
  creditPrompt: MutableState<CreditPrompt?>,
) {
  // The running flag is raised before launching, so it is already set when this returns rather
  // than once the coroutine is first dispatched.
  markAiRunning(aiRunning, true)
  scope.launch {
    runAiTagsPrimary(
      model = model,
      poiId = poiId,
      aiRunning = aiRunning,
      onSubmitted = onSubmitted,
      onDismiss = onDismiss,
      address = address,
      creditPrompt = creditPrompt,
    )
  }
}

private fun startAlternateTagsAi(
  scope: CoroutineScope,
  aiRunning: MutableState<Boolean>,
  model: WishlistContributionViewModel,
  poiId: String,
  onSubmitted: () -> Unit,
  onDismiss: () -> Unit,
  address: String,
  creditPrompt: MutableState<CreditPrompt?>,
) {
  // Same ordering as startTagsAi: the flag is set before the fallback coroutine is launched.
  markAiRunning(aiRunning, true)
  scope.launch {
    runAiTagsFallback(
      model = model,
      poiId = poiId,
      aiRunning = aiRunning,
      onSubmitted = onSubmitted,
      onDismiss = onDismiss,
      address = address,
      creditPrompt = creditPrompt,
    )
  }
}

private fun startComposeAi(
  scope: CoroutineScope,
  aiRunning: MutableState<Boolean>,
  model: WishlistContributionViewModel,
  poiId: String,
  photos: List<WishlistGpsStill>,
  isPublic: Boolean,
  address: String,
  tags: List<String>,
  latitude: Double?,
  longitude: Double?,
  onSubmitted: () -> Unit,
  onDismiss: () -> Unit,
  rating: MutableDoubleState,
  dimensionScores: MutableState<Map<WishlistPoiDimension, Int>>,
  selectedIds: MutableState<Set<String>>,
  keywordInput: MutableState<String>,
  keywords: MutableState<List<String>>,
  note: MutableState<String>,
  photoSelection: MutableState<String>,
  previewIndex: MutableState<Int?>,
  composeRequest: MutableState<ComposeRequest?>,
) {
  // Flag is set before launch. All sheet state holders are passed through so the compose run can
  // read and update them.
  markAiRunning(aiRunning, true)
  scope.launch {
    runAiCompose(
      model = model,
      poiId = poiId,
      photos = photos,
      isPublic = isPublic,
      address = address,
      tags = tags,
      latitude = latitude,
      longitude = longitude,
      onSubmitted = onSubmitted,
      onDismiss = onDismiss,
      rating = rating,
      dimensionScores = dimensionScores,
      selectedIds = selectedIds,
      aiRunning = aiRunning,
      keywordInput = keywordInput,
      keywords = keywords,
      note = note,
      photoSelection = photoSelection,
      previewIndex = previewIndex,
      composeRequest = composeRequest,
    )
  }
}

private fun updatePhotoSelection(
  photoSelection: MutableState<String>,
  value: String,
) {
  setPhotoSelection(photoSelection, value)
}

private fun clearPreviewIndex(previewIndex: MutableState<Int?>) {
  setPreviewIndex(previewIndex, null)
}

private fun dismissPendingSuggestion(pendingSuggestion: MutableState<String?>) {
  setPendingSuggestion(pendingSuggestion, null)
}

@Composable
private fun sampleSheetLabel(text: String) {
  Text(text)
}

@Composable
private fun PendingSuggestionClearButton(pendingSuggestion: MutableState<String?>) {
  // Remembered without keys, so pendingSuggestion must stay the same state object across
  // recompositions. Otherwise the button clears the first one it saw.
  val onClick = remember { { clearPendingSuggestion(pendingSuggestion) } }
  TextButton(onClick = onClick) {
    Text("×")
  }
}

private fun clearPendingSuggestion(pendingSuggestion: MutableState<String?>) {
  setPendingSuggestion(pendingSuggestion, null)
}

private fun clearComposeRequest(composeRequest: MutableState<ComposeRequest?>) {
  setComposeRequest(composeRequest, null)
}

@Composable
private fun ComposeActionButton(
  request: ComposeRequest,
  name: String,
  address: String,
  venue: WishlistPoiVenue,
  buildTags: (String, String) -> List<String>,
  photos: List<WishlistGpsStill>,
  onApplied: (String) -> Unit,
  composeRequest: MutableState<ComposeRequest?>,
  keywords: MutableState<List<String>>,
  photoSelection: MutableState<String>,
  aiRunning: MutableState<Boolean>,
  creditPrompt: MutableState<CreditPrompt?>,
  note: MutableState<String>,
) {
  // The keys leave out the MutableState parameters, so composeRequest, keywords, photoSelection,
  // aiRunning, creditPrompt and note must keep the same instances while this button is shown.
  val onClick = remember(request, venue, buildTags, photos, onApplied, name, address) {
    {
      runComposeAction(
        request,
        composeRequest,
        name,
        address,
        venue,
        buildTags,
        keywords,
        photos,
        photoSelection,
        onApplied,
        aiRunning,
        creditPrompt,
        note,
      )
    }
  }
  TextButton(onClick = onClick) {
    Text("Replace")
  }
}

// Clears the pending request first, then acts on the one that was confirmed.
private fun handleComposeRequest(
    request: ComposeRequest,
    composeRequest: MutableState<ComposeRequest?>,
    catId: String,
    regionId: String,
    venueType: WishlistPoiVenue,
    labelOf: (WishlistPoiDimension, WishlistPoiPolarity) -> String,
    ratings: MutableState<Map<WishlistPoiDimension, Int>>,
    suggestions: List<String>,
    tags: MutableState<Set<String>>,
    onTag: (String) -> Unit,
    highlights: MutableState<List<String>>,
    occasion: MutableState<String>,
    notes: MutableState<String>,
) {
    // Cleared before the when so the confirm dialog closes for every request, including Ai. The
    // request parameter still holds the confirmed value.
    composeRequest.value = null
    when (request) {
        ComposeRequest.Tags -> applyTags(catId, regionId, venueType, labelOf, ratings, suggestions, tags, onTag, highlights, occasion, notes)
        is ComposeRequest.Adopt -> notes.value = request.text.take(200)
        // An Ai request is only dismissed here. Nothing is started from this path.
        ComposeRequest.Ai -> {}
    }
}

@Composable
private fun DismissRequestButton(composeRequest: MutableState<ComposeRequest?>) {
    TextButton(onClick = { composeRequest.value = null }) { Text(stringResource(R.string.wishlist_ai_review_cancel)) }
}

private fun clearCreditPrompt(creditPrompt: MutableState<CreditPrompt?>) {
    creditPrompt.value = null
}

@Composable
private fun CreditPromptTitle(prompt: CreditPrompt) {
    Text(
        stringResource(
            if (prompt is CreditPrompt.Free) {
                // Only a Free prompt uses the compose confirmation title. Every Paid prompt shows
                // the spend title.
                R.string.wishlist_poi_compose_confirm_title
            } else {
                R.string.wishlist_ai_spend_title
            },
        ),
    )
}

@Composable
private fun CreditPromptMessage(prompt: CreditPrompt) {
    val body = when (prompt) {
        is CreditPrompt.Free -> stringResource(
            R.string.wishlist_ai_free_confirm,
            prompt.remaining,
            5,
        )
        is CreditPrompt.Paid -> if (prompt.balance == null) {
            // When the balance is unknown (null), the message without a balance is used, so no
            // empty value is formatted in.
            stringResource(R.string.wishlist_ai_spend_message, 1)
        } else {
            stringResource(R.string.wishlist_ai_spend_message_balance, 1, prompt.balance)
        }
    }
    Text(body)
}

@Composable
private fun ComposeConfirmButton(
    model: WishlistContributionViewModel,
    compositionScope: CoroutineScope,
    catId: String,
    regionId: String,
    venueType: WishlistPoiVenue,
    suggestions: List<String>,
    onTag: (String) -> Unit,
    labelOf: (WishlistPoiDimension, WishlistPoiPolarity) -> String,
    onNotes: (String) -> Unit,
    regionName: String,
    creditPrompt: MutableState<CreditPrompt?>,
    score: MutableDoubleState,
    ratings: MutableState<Map<WishlistPoiDimension, Int>>,
    tags: MutableState<Set<String>>,
    highlights: MutableState<List<String>>,
    aiJob: MutableState<Job?>,
    aiGenerating: MutableState<Boolean>,
    notes: MutableState<String>,
    dineDate: MutableState<String>,
    occasion: MutableState<String>,
    composeRequest: MutableState<ComposeRequest?>,
    aiNotice: MutableState<Boolean>,
) {
    // The credit prompt is cleared first so the dialog closes. The signature and expected credits
    // are read before launch, so the run works from the draft and free balance at the moment of
    // confirmation, not from whatever they are when the coroutine resumes.
    TextButton(
        onClick = {
            creditPrompt.value = null
            val snapshot = currentSignature(score, ratings, tags, highlights)
            val expectedCredits = wishlistDraftExpectedCredits(model.credits.freeRemaining())
            aiJob.value?.cancel()
            aiGenerating.value = true
            aiJob.value = compositionScope.launch {
                // Any earlier job was cancelled just before this launch, and the new Job replaces
                // it in aiJob. This keeps at most one compose run writing into the shared states
                // at a time. aiGenerating is already true when the coroutine starts.
                runWishlistCompose(
                    model = model,
                    catId = catId,
                    regionId = regionId,
                    venueType = venueType,
                    labelOf = labelOf,
                    expectedCredits = expectedCredits,
                    snapshot = snapshot,
                    regionName = regionName,
                    score = score,
                    ratings = ratings,
                    suggestions = suggestions,
                    tags = tags,
                    onTag = onTag,
                    onNotes = onNotes,
                    highlights = highlights,
                    notes = notes,
                    dineDate = dineDate,
                    occasion = occasion,
                    aiGenerating = aiGenerating,
                    composeRequest = composeRequest,
                    aiNotice = aiNotice,
                )
            }
        },
    ) {
        Text(stringResource(R.string.wishlist_poi_compose_confirm_go))
    }
}

@Composable
private fun CancelPromptButton(creditPrompt: MutableState<CreditPrompt?>) {
    TextButton(onClick = { creditPrompt.value = null }) { Text(stringResource(R.string.wishlist_ai_spend_cancel)) }
}

private fun dismissAiGuide(showAiGuide: MutableState<Boolean>) {
    showAiGuide.value = false
}

@Composable
private fun DismissAiSheetButton(showAiGuide: MutableState<Boolean>) {
    TextButton(onClick = { showAiGuide.value = false }) { Text(stringResource(R.string.wishlist_ai_guide_dismiss)) }
}

// Maps each facet and polarity to its localized phrase.
@Composable
private fun phraseLookup(): (WishlistPoiDimension, WishlistPoiPolarity) -> String {
    val taskPos = stringResource(R.string.wishlist_poi_facet_taste_positive)
    val tasteNeg = stringResource(R.string.wishlist_poi_facet_taste_negative)
    val ambPos = stringResource(R.string.wishlist_poi_facet_ambience_positive)
    val ambNeg = stringResource(R.string.wishlist_poi_facet_ambience_negative)
    val svcPos = stringResource(R.string.wishlist_poi_facet_service_positive)
    val svcNeg = stringResource(R.string.wishlist_poi_facet_service_negative)
    val locPos = stringResource(R.string.wishlist_poi_facet_location_positive)
    val locNeg = stringResource(R.string.wishlist_poi_facet_location_negative)
    val roomPos = stringResource(R.string.wishlist_poi_facet_room_positive)
    val roomNeg = stringResource(R.string.wishlist_poi_facet_room_negative)
    val designPos = stringResource(R.string.wishlist_poi_facet_design_positive)
    val designNeg = stringResource(R.string.wishlist_poi_facet_design_negative)
    val breakfastPos = stringResource(R.string.wishlist_poi_facet_breakfast_positive)
    val breakfastNeg = stringResource(R.string.wishlist_poi_facet_breakfast_negative)
    // Keyed on all fourteen strings so the lambda is rebuilt whenever a configuration change
    // alters any phrase. Without these keys it would keep returning the text from the first
    // composition.
    return remember(
        taskPos,
        tasteNeg,
        ambPos,
        ambNeg,
        svcPos,
        svcNeg,
        locPos,
        locNeg,
        roomPos,
        roomNeg,
        designPos,
        designNeg,
        breakfastPos,
        breakfastNeg,
    ) {
        { dim, polarity ->
            when (dim) {
                // Any polarity other than Positive selects the negative phrase. This holds for
                // every dimension below.
                WishlistPoiDimension.Taste -> if (polarity == WishlistPoiPolarity.Positive) taskPos else tasteNeg
                WishlistPoiDimension.Ambience -> if (polarity == WishlistPoiPolarity.Positive) ambPos else ambNeg
                WishlistPoiDimension.Service -> if (polarity == WishlistPoiPolarity.Positive) svcPos else svcNeg
                WishlistPoiDimension.Location -> if (polarity == WishlistPoiPolarity.Positive) locPos else locNeg
                WishlistPoiDimension.Room -> if (polarity == WishlistPoiPolarity.Positive) roomPos else roomNeg
                WishlistPoiDimension.Design -> if (polarity == WishlistPoiPolarity.Positive) designPos else designNeg
                WishlistPoiDimension.Breakfast -> if (polarity == WishlistPoiPolarity.Positive) breakfastPos else breakfastNeg
            }
        }
    }
}

/**
 * Takes already-resolved strings so it can be called and tested outside composition. The
 * exhaustive when means a new WishlistPoiDimension fails to compile here until it gets its own
 * phrase pair.
 */
internal fun phraseForDimension(
    tastePositive: String,
    tasteNegative: String,
    ambiencePositive: String,
    ambienceNegative: String,
    servicePositive: String,
    serviceNegative: String,
    locationPositive: String,
    locationNegative: String,
    roomPositive: String,
    roomNegative: String,
    designPositive: String,
    designNegative: String,
    breakfastPositive: String,
    breakfastNegative: String,
    dimension: WishlistPoiDimension,
    polarity: WishlistPoiPolarity,
): String {
    // Any polarity other than Positive picks the negative phrase.
    val isPositive = polarity == WishlistPoiPolarity.Positive
    return when (dimension) {
        WishlistPoiDimension.Taste -> if (isPositive) tastePositive else tasteNegative
        WishlistPoiDimension.Ambience -> if (isPositive) ambiencePositive else ambienceNegative
        WishlistPoiDimension.Service -> if (isPositive) servicePositive else serviceNegative
        WishlistPoiDimension.Location -> if (isPositive) locationPositive else locationNegative
        WishlistPoiDimension.Room -> if (isPositive) roomPositive else roomNegative
        WishlistPoiDimension.Design -> if (isPositive) designPositive else designNegative
        WishlistPoiDimension.Breakfast -> if (isPositive) breakfastPositive else breakfastNegative
    }
}

@Composable
private fun dimensionNameLookup(): (WishlistPoiDimension) -> String {
    val taste = stringResource(R.string.wishlist_poi_subscore_taste)
    val ambience = stringResource(R.string.wishlist_poi_subscore_ambience)
    val service = stringResource(R.string.wishlist_poi_subscore_service)
    val location = stringResource(R.string.wishlist_poi_subscore_location)
    val room = stringResource(R.string.wishlist_poi_subscore_room)
    val design = stringResource(R.string.wishlist_poi_subscore_design)
    val breakfast = stringResource(R.string.wishlist_poi_subscore_breakfast)
    // Keyed on the resolved strings, so the lambda keeps the same identity across recompositions.
    // It is rebuilt only when a configuration change such as locale gives different text, which
    // lets children that take it as a parameter skip recomposition.
    return remember(taste, ambience, service, location, room, design, breakfast) {
        { dimension ->
            when (dimension) {
                WishlistPoiDimension.Taste -> taste
                WishlistPoiDimension.Ambience -> ambience
                WishlistPoiDimension.Service -> service
                WishlistPoiDimension.Location -> location
                WishlistPoiDimension.Room -> room
                WishlistPoiDimension.Design -> design
                WishlistPoiDimension.Breakfast -> breakfast
            }
        }
    }
}

// Unknown feature keys fall back to the quiet phrase.
@Composable
private fun featurePhraseLookup(): (String) -> String {
    val view = stringResource(R.string.wishlist_poi_feature_view_natural)
    val architecture = stringResource(R.string.wishlist_poi_feature_architecture)
    val design = stringResource(R.string.wishlist_poi_feature_design)
    val historic = stringResource(R.string.wishlist_poi_feature_historic)
    val onsen = stringResource(R.string.wishlist_poi_feature_onsen)
    val pool = stringResource(R.string.wishlist_poi_feature_pool)
    val family = stringResource(R.string.wishlist_poi_feature_family)
    val quiet = stringResource(R.string.wishlist_poi_feature_quiet)
    // Same keying as the dimension lookup, so the returned lambda stays stable until one of these
    // strings changes.
    return remember(view, architecture, design, historic, onsen, pool, family, quiet) {
        { key ->
            when (key) {
                "family.friendly" -> family
                "design.strong" -> design
                "view.natural" -> view
                "pool" -> pool
                "onsen" -> onsen
                "building.historic" -> historic
                "architecture.distinctive" -> architecture
                else -> quiet
            }
        }
    }
}

/**
 * Stateless card: every value comes from the caller, and edits are only reported through the
 * callbacks. Nothing changes on screen until the caller passes the new value back in.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun ReviewCard(
    rating: Double,
    onRatingChange: (Double) -> Unit,
    dimensions: List<WishlistPoiDimension>,
    scores: Map<WishlistPoiDimension, Int>,
    onScoreChange: (WishlistPoiDimension, Int) -> Unit,
    featureKeys: List<String>,
    selectedFeatures: Set<String>,
    onFeatureToggle: (String) -> Unit,
    featureLabel: (String) -> String,
    dimensionLabel: (WishlistPoiDimension) -> String,
    hints: List<String>,
    title: String,
    onTitleChange: (String) -> Unit,
    onPublicChange: (Boolean) -> Unit,
    photoUris: List<String>,
    placeAddress: String,
    onAddPhotos: () -> Unit,
    onRemovePhoto: (String) -> Unit,
    onPhotoClick: (String) -> Unit,
    onClearPhotos: () -> Unit,
    body: String,
    onBodyChange: (String) -> Unit,
    onAnonymousChange: (Boolean) -> Unit,
    placeName: String,
    isPublic: Boolean,
    isAnonymous: Boolean,
    isSubmitting: Boolean,
    canSubmit: Boolean,
    showCandidates: Boolean,
    candidateSession: WishlistPoiCandidateSession,
    onSubmit: () -> Unit,
    onCancel: () -> Unit,
    onCandidateSelect: (String) -> Unit,
    onCandidateDismiss: () -> Unit,
    onCandidateRefresh: () -> Unit,
    isReadOnly: Boolean,
) {
    SurfaceCard {
        Text(
            text = placeName,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )
        // A blank or whitespace-only address is skipped entirely, so no empty line is left under
        // the name.
        if (placeAddress.isNotBlank()) {
            Text(
                text = placeAddress,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Surface(
                color = MaterialTheme.colorScheme.primaryContainer,
                shape = CircleShape,
            ) {
                Text(
                    text = stringResource(R.string.wishlist_poi_review_type),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                )
            }
            // 只读态：以星级与一位小数呈现综合评分
            if (isReadOnly) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.padding(start = 4.dp),
                ) {
                    AnimatedDecimalStars(
                        rating = rating,
                        size = 22.dp,
                        selectedColor = MaterialTheme.colorScheme.primary,
                        unselectedColor = MaterialTheme.colorScheme.outlineVariant,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = "%.1f".format(Locale.US, rating),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                }
            }
        }

        // In read-only mode only the header, the star summary and the photo thumbnails render.
        // Every editing control below is gated on the same flag.
        if (!isReadOnly) {
            Text(stringResource(R.string.wishlist_poi_rating_title), style = MaterialTheme.typography.labelLarge)
            DecimalRatingBar(
                rating = rating,
                onChange = onRatingChange,
                size = 28.dp,
                selectedColor = MaterialTheme.colorScheme.primary,
                unselectedColor = MaterialTheme.colorScheme.outlineVariant,
            )
            Text(
                text = stringResource(R.string.wishlist_poi_rating_hint),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(stringResource(R.string.wishlist_poi_subscores_title), style = MaterialTheme.typography.labelLarge)
            // Rows follow the order of the dimensions list. Entries in scores for dimensions not
            // in that list are never shown.
            dimensions.forEach { dimension ->
                DimensionStarRow(
                    label = dimensionLabel(dimension),
                    value = scores[dimension] ?: 0,
                    onValueChange = { onScoreChange(dimension, it) },
                )
            }
            Text(stringResource(R.string.wishlist_poi_features_title), style = MaterialTheme.typography.labelLarge)
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Chips appear in featureKeys order. A selected key that is not in featureKeys has
                // no chip, so it cannot be toggled off here.
                featureKeys.forEach { key ->
                    FilterChip(
                        selected = key in selectedFeatures,
                        onClick = { onFeatureToggle(key) },
                        label = { Text(featureLabel(key)) },
                    )
                }
            }
            // The hint panel and its title appear only when there is at least one hint, so no
            // empty titled box is drawn.
            if (hints.isNotEmpty()) {
                Surface(
                    color = MaterialTheme.colorScheme.secondaryContainer,
                    shape = RoundedCornerShape(8.dp),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Column(
                        modifier = Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text(
                            stringResource(R.string.wishlist_poi_structured_hints_title),
                            style = MaterialTheme.typography.labelLarge,
                        )
                        hints.forEach { hint ->
                            Text(
                                text = hint,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        }

        if (!isReadOnly) {
            OutlinedTextField(
                value = title,
                onValueChange = onTitleChange,
                label = { Text(stringResource(R.string.wishlist_poi_note_title_optional)) },
                modifier = Modifier.fillMaxWidth(),
            )
        }

        if (!isReadOnly) {
            OutlinedTextField(
                value = body,
                onValueChange = onBodyChange,
                label = { Text(stringResource(R.string.wishlist_poi_note_body)) },
                modifier = Modifier.fillMaxWidth(),
                minLines = 4,
            )
        }

        if (!isReadOnly) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedButton(onClick = onAddPhotos) {
                    // Decorative icon, because the text beside it already labels the button for
                    // accessibility.
                    Icon(Icons.Outlined.AddPhotoAlternate, contentDescription = null)
                    Text(stringResource(R.string.wishlist_poi_photos_add))
                }
                // Shows the raw count of attached photos, with no upper limit applied here.
                Text("${photoUris.size}", style = MaterialTheme.typography.bodySmall)
            }
        }
        if (photoUris.isNotEmpty()) {
            // 每张缩略图右上角叠加叉叉徽章；可写时点击整图即移除。
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                photoUris.forEach { uri ->
                    Box(
                        modifier = Modifier
                            .size(64.dp)
                            .clickable(enabled = !isReadOnly) { onRemovePhoto(uri) },
                    ) {
                        AsyncImage(
                            model = resolvePostPhotoUrl(uri),
                            contentDescription = null,
                            modifier = Modifier
                                .size(64.dp)
                                .clip(RoundedCornerShape(8.dp)),
                            contentScale = ContentScale.Crop,
                        )
                        if (!isReadOnly) {
                            Box(
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(3.dp)
                                    .size(20.dp)
                                    .background(Color.Black.copy(alpha = 0.55f), CircleShape),
                                contentAlignment = Alignment.Center,
                            ) {
                                // The cross is only a visual cue with no click handler of its own.
                                // The whole tile is the tap target.
                                Icon(
                                    Icons.Outlined.Close,
                                    contentDescription = null,
                                    tint = Color.White,
                                    modifier = Modifier.size(14.dp),
                                )
                            }
                        }
                    }
                }
            }
        }

        if (!isReadOnly) {
            Button(
                onClick = onSubmit,
                enabled = canSubmit,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.wishlist_poi_submit))
            }
        }
    }
}

// Content of the review card: rating picker, subscores, features, keyword entry with
// recent keywords, compose actions with candidate batches, and the comment field.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.ReviewCardSurfaceContent(
    rating: Double,
    editable: Boolean,
    onRate: (Int) -> Unit,
    moderation: String,
    dimensions: List<WishlistPoiDimension>,
    features: List<String>,
    keywords: List<String>,
    recentKeywords: List<String>,
    needsRating: Boolean,
    session: WishlistPoiCandidateSession,
    comment: String,
    labelOf: (WishlistPoiDimension) -> String,
    dimensionValues: Map<WishlistPoiDimension, Int>,
    onSubscoreChange: (WishlistPoiDimension, Int) -> Unit,
    selectedFeatures: Set<String>,
    onFeatureSelect: (String) -> Unit,
    onFeatureDeselect: (String) -> Unit,
    keywordInput: String,
    onKeywordAdd: () -> Unit,
    onKeywordInput: (String) -> Unit,
    onKeywordSubmit: (String) -> Unit,
    keywordPlaceholder: String,
    onRecentKeywordClick: (String) -> Unit,
    onClearRecent: () -> Unit,
    onRecentKeywordSelect: (String) -> Unit,
    generating: Boolean,
    refreshing: Boolean,
    canCompose: Boolean,
    onCompose: () -> Unit,
    tagsAvailable: Boolean,
    onComposeTags: () -> Unit,
    onPreviousBatch: () -> Unit,
    onNextBatch: () -> Unit,
    onAdoptKeyword: (String) -> Unit,
    onCommentChange: (String) -> Unit,
    onCommentFocus: (String) -> Unit,
) {
                    Text(
                        text = stringResource(R.string.wishlist_poi_rate_header),
                        color = SysaTraColors.textPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The picker receives the Double rating but reports whole numbers through
                    // onRate. A fractional stored rating is only displayed, never produced, by
                    // this picker.
                    StarPicker(rating = rating, editable = editable, onRate = onRate, modifier = Modifier.align(Alignment.CenterHorizontally))
                    // Label, colour and weight all switch on the same validity check. An invalid
                    // rating shows the prompt text in the tertiary style instead of a rating
                    // label.
                    Text(
                        text = if (wishlistRatingValid(rating)) ratingLabel(rating) else stringResource(R.string.wishlist_poi_rate_prompt),
                        modifier = Modifier.fillMaxWidth(),
                        color = if (wishlistRatingValid(rating)) SysaTraColors.primary else SysaTraColors.textTertiary,
                        fontSize = 13.sp,
                        fontWeight = if (wishlistRatingValid(rating)) FontWeight.SemiBold else FontWeight.Normal,
                        textAlign = TextAlign.Center,
                    )
                    ModerationNote(moderation = moderation)

                    // The whole subscore section, including its footer caption, is omitted when no
                    // dimensions are given.
                    if (dimensions.isNotEmpty()) {
                        SectionLabel(text = stringResource(R.string.wishlist_poi_subscore_header))
                        dimensions.forEach { dimension ->
                            SubscoreRow(
                                label = labelOf(dimension),
                                value = dimensionValues[dimension] ?: 0,
                                editable = editable,
                                onChange = { value -> onSubscoreChange(dimension, value) },
                            )
                        }
                        Caption(text = stringResource(R.string.wishlist_poi_subscore_footer))
                    }

                    // The features section and its caption are likewise hidden for an empty list.
                    if (features.isNotEmpty()) {
                        SectionLabel(text = stringResource(R.string.wishlist_poi_feature_header))
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            features.forEach { feature ->
                                val selected = feature in selectedFeatures
                                // One click handler is chosen per chip from its current membership
                                // in selectedFeatures. A selected chip deselects and an unselected
                                // chip selects, so the caller's set drives the toggle.
                                SysaTraChip(
                                    selected = selected,
                                    onClick = if (selected) { { onFeatureDeselect(feature) } } else { { onFeatureSelect(feature) } },
                                    enabled = editable,
                                ) { Text(feature) }
                            }
                        }
                        Caption(text = stringResource(R.string.wishlist_poi_feature_footer))
                    }

                    SectionLabel(text = stringResource(R.string.wishlist_poi_keyword_header))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) gives the field all width left after the add label, which
                        // keeps its intrinsic size.
                        FieldBox(modifier = Modifier.weight(1f)) {
                            TextField(
                                value = keywordInput,
                                onValueChange = onKeywordInput,
                                enabled = editable,
                                placeholder = keywordPlaceholder,
                                onSubmit = onKeywordSubmit,
                            )
                        }
                        // Clickability and alpha use the same condition, so the add label looks
                        // dimmed exactly when it cannot fire. That happens when the card is
                        // read-only or the input is blank, including whitespace only.
                        Text(
                            text = stringResource(R.string.wishlist_poi_keyword_add),
                            modifier = Modifier.clickable(enabled = editable && keywordInput.isNotBlank(), onClick = onKeywordAdd),
                            color = SysaTraColors.primaryInk.copy(alpha = if (keywordInput.isNotBlank() && editable) 1f else 0.45f),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    if (keywords.isNotEmpty()) {
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Deleting one of the added keyword chips reports that keyword through
                            // onRecentKeywordClick. There is no separate remove callback here.
                            keywords.forEach { keyword ->
                                SysaTraRemovableChip(
                                    label = keyword,
                                    enabled = editable,
                                    onDelete = { onRecentKeywordClick(keyword) },
                                    modifier = Modifier,
                                )
                            }
                        }
                    }

                    // The recent-keywords header and chips appear only when there is history.
                    // Clear is still blocked on a read-only card.
                    if (recentKeywords.isNotEmpty()) {
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = stringResource(R.string.wishlist_poi_keyword_recent),
                                color = SysaTraColors.textTertiary,
                                fontSize = 12.sp,
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(
                                text = stringResource(R.string.wishlist_poi_keyword_clear),
                                modifier = Modifier.clickable(enabled = editable, onClick = onClearRecent),
                                color = SysaTraColors.textSecondary,
                                fontSize = 12.sp,
                            )
                        }
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            recentKeywords.forEach { keyword ->
                                SysaTraAssistChip(
                                    label = keyword,
                                    onClick = { onRecentKeywordSelect(keyword) },
                                    enabled = editable,
                                )
                            }
                        }
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // generating takes priority over refreshing when choosing the label. If
                        // both are true, the generating text is shown.
                        ComposeButton(
                            label = when {
                                generating -> stringResource(R.string.wishlist_poi_compose_generating)
                                refreshing -> stringResource(R.string.wishlist_poi_compose_refresh)
                                else -> stringResource(R.string.wishlist_poi_compose_action)
                            },
                            primary = true,
                            enabled = canCompose && editable,
                            showSpinner = !generating,
                            busy = generating,
                            onClick = onCompose,
                        )
                        ComposeButton(
                            label = stringResource(R.string.wishlist_poi_compose_tags),
                            primary = false,
                            enabled = tagsAvailable && editable,
                            showSpinner = false,
                            busy = false,
                            onClick = onComposeTags,
                        )
                    }
                    // This caption depends only on needsRating. It is shown regardless of whether
                    // the compose buttons are enabled.
                    if (needsRating) Caption(text = stringResource(R.string.wishlist_poi_compose_needs_rating))

                    // The pager row appears only when there are at least two batches. With one
                    // batch, its candidates are still listed below without navigation.
                    if (session.batches.size > 1) {
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The chevron is clickable only when the session allows the step and
                            // the card is editable. Its alpha checks only the session, so a
                            // read-only card can show a full-strength arrow that does nothing.
                            Icon(
                                imageVector = Icons.Outlined.ChevronLeft,
                                contentDescription = null,
                                modifier = Modifier.size(32.dp).clickable(enabled = session.canGoPrevious && editable, onClick = onPreviousBatch),
                                tint = SysaTraColors.textSecondary.copy(alpha = if (session.canGoPrevious) 1f else 0.35f),
                            )
                            // activeBatchIndex is zero-based and is passed one higher. The first
                            // of three batches gets the arguments 1 and 3.
                            Text(
                                text = stringResource(R.string.wishlist_poi_compose_batch, session.activeBatchIndex + 1, session.batches.size),
                                modifier = Modifier.weight(1f),
                                color = SysaTraColors.textSecondary,
                                fontSize = 12.sp,
                                textAlign = TextAlign.Center,
                            )
                            Icon(
                                imageVector = Icons.Outlined.ChevronRight,
                                contentDescription = null,
                                modifier = Modifier.size(32.dp).clickable(enabled = session.canGoNext && editable, onClick = onNextBatch),
                                tint = SysaTraColors.textSecondary.copy(alpha = if (session.canGoNext) 1f else 0.35f),
                            )
                        }
                    }
                    // Every candidate of the active batch gets its own row. Adopting passes the
                    // candidate text unchanged.
                    session.activeCandidates.forEach { candidate ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .background(SysaTraColors.background)
                                .padding(8.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                            Text(
                                text = candidate,
                                modifier = Modifier.weight(1f),
                                color = SysaTraColors.textPrimary,
                                fontSize = 15.sp,
                            )
                            Text(
                                text = stringResource(R.string.wishlist_poi_compose_adopt),
                                modifier = Modifier
                                    .clip(RoundedCornerShape(50))
                                    .background(SysaTraColors.primarySubtle)
                                    .clickable(enabled = editable) { onAdoptKeyword(candidate) }
                                    .padding(horizontal = 12.dp, vertical = 7.dp),
                                color = SysaTraColors.primaryInk,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }

                    SectionLabel(text = stringResource(R.string.wishlist_poi_comment_header))
                    // The minimum height keeps the multi-line comment box a fixed size while it is
                    // empty or short.
                    FieldBox(modifier = Modifier.fillMaxWidth().heightIn(min = 108.dp)) {
                        TextField(
                            value = comment,
                            onValueChange = onCommentChange,
                            enabled = editable,
                            placeholder = stringResource(R.string.wishlist_poi_comment_placeholder),
                            singleLine = false,
                            maxLength = 200,
                            onFocusChange = onCommentFocus,
                        )
                    }
                    // The limit 200 also appears as maxLength on the field above and must be
                    // changed in both places. The counter turns to the error colour once the
                    // length reaches the cap, so 200 of 200 already shows red. The count is
                    // comment.length, which counts UTF-16 chars rather than visible characters.
                    Text(
                        text = stringResource(R.string.wishlist_poi_comment_count, comment.length, 200),
                        modifier = Modifier.fillMaxWidth(),
                        color = if (comment.length >= 200) SysaTraColors.error else SysaTraColors.textTertiary,
                        fontSize = 12.sp,
                        textAlign = TextAlign.End,
                    )
                    Caption(text = stringResource(R.string.wishlist_poi_rate_footer))
}

/** Toggleable chips; a selected chip is also shown as checked. */
@Composable
private fun FlowRowScope.ToggleTagChips(
    tags: List<String>,
    selectedTags: Set<String>,
    tagLabel: (String) -> String,
    enabled: Boolean,
    onToggleTag: (String) -> Unit,
) {
    tags.forEach { tag ->
        val selected = tag in selectedTags
        // The selection state is passed twice, so a chip is checked only while it is selected.
        Chip(tagLabel(tag), selected, enabled, selected) {
            onToggleTag(tag)
        }
    }
}

/** Tags the contributor added themselves; tapping one removes it. */
@Composable
private fun FlowRowScope.CustomTagChips(
    tags: List<String>,
    enabled: Boolean,
    onRemoveTag: (String) -> Unit,
) {
    tags.forEach { tag ->
        Chip(tag, true, enabled, removable = true) {
            onRemoveTag(tag)
        }
    }
}

/** Suggested tags; tapping one adds it. */
@Composable
private fun FlowRowScope.SuggestedTagChips(
    tags: List<String>,
    enabled: Boolean,
    onAddTag: (String) -> Unit,
) {
    tags.forEach { tag ->
        Chip(tag, false, enabled, addable = true) {
            onAddTag(tag)
        }
    }
}

/** Single-line input with a placeholder shown while it is empty. */
@Composable
private fun SingleLineNoteField(
    onFocusChange: (Boolean) -> Unit,
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
    placeholder: String,
) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier =
            Modifier
                .fillMaxWidth()
                .onFocusChanged { onFocusChange(it.isFocused) },
        enabled = enabled,
        readOnly = false,
        textStyle = TextStyle(color = SysaTraColors.textPrimary, fontSize = 15.sp),
        singleLine = true,
        cursorBrush = SolidColor(SysaTraColors.primary),
        decorationBox = { inner ->
            if (value.isEmpty()) {
                // The placeholder shows only while the value is empty. inner() is still called in
                // both cases, because without it the field would have no visible text or cursor.
                Text(placeholder, color = SysaTraColors.textTertiary, fontSize = 15.sp)
            }
            inner()
        },
    )
}

/** Multi-line comment input with at least 84dp of height. */
@Composable
private fun CommentField(
    onFocusChange: (Boolean) -> Unit,
    comment: String,
    onCommentChange: (String) -> Unit,
    enabled: Boolean,
) {
    // Without singleLine, Enter adds line breaks, so the field grows past its 84dp minimum.
    BasicTextField(
        value = comment,
        onValueChange = onCommentChange,
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 84.dp)
                .onFocusChanged { onFocusChange(it.isFocused) },
        enabled = enabled,
        readOnly = false,
        textStyle = TextStyle(color = SysaTraColors.textPrimary, fontSize = 16.sp),
        cursorBrush = SolidColor(SysaTraColors.primary),
        decorationBox = { inner ->
            if (comment.isEmpty()) {
                // The placeholder is sized at 16sp to match the text style, so the typed text
                // replaces it at the same size.
                Text(
                    stringResource(R.string.wishlist_poi_comment_placeholder),
                    color = SysaTraColors.textTertiary,
                    fontSize = 16.sp
                )
            }
            inner()
        },
    )
}

/** Label for a rating in half-star steps; anything not matched falls back to the 5-star label. */
@Composable
private fun ratingLabel(rating: Double): String =
    stringResource(
        when (rating) {
            // A `when` on a Double matches only exact values, so only the eight half steps from
            // 1.0 to 4.5 get their own label. Anything else, including 5.0, 0.0 or 1.25, falls to
            // the 5-star label.
            1.0 -> R.string.wishlist_poi_rate_1
            1.5 -> R.string.wishlist_poi_rate_1_5
            2.0 -> R.string.wishlist_poi_rate_2
            2.5 -> R.string.wishlist_poi_rate_2_5
            3.0 -> R.string.wishlist_poi_rate_3
            3.5 -> R.string.wishlist_poi_rate_3_5
            4.0 -> R.string.wishlist_poi_rate_4
            4.5 -> R.string.wishlist_poi_rate_4_5
            else -> R.string.wishlist_poi_rate_5
        },
    )

// Five-star rating row; tapping or dragging across it reports the rating under the pointer.
@Composable
private fun StarPicker(
    rating: Double,
    enabled: Boolean,
    onRating: (Double) -> Unit,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    val starPx = with(density) { 44.dp.toPx() }
    // Must match the spacedBy(6.dp) gap below, or x-to-rating mapping drifts from the drawn stars.
    val gapPx = with(density) { 6.dp.toPx() }
    Row(
        modifier = modifier
            .pointerInput(enabled, starPx, gapPx) {
                if (!enabled) return@pointerInput
                val touchSlop = viewConfiguration.touchSlop
                awaitEachGesture {
                    // requireUnconsumed is false so a press already consumed elsewhere still
                    // starts a rating.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    var moved = false
                    val startPx = down.position.x
                    val startRating = wishlistPoiRatingAtX(
                        xPx = startPx,
                        starWidthPx = starPx,
                        gapPx = gapPx,
                    )
                    down.consume()
                    onRating(startRating)
                    while (true) {
                        val event = awaitPointerEvent()
                        val change = event.changes.lastOrNull() ?: break
                        // Only the first finger drives the rating; lifting it, or another
                        // pointer's change arriving last, ends the gesture.
                        if (!change.pressed || change.id != down.id) break
                        // Once the pointer drifts past touch slop, moved stays true for the rest
                        // of the gesture, so finger jitter after a tap never changes the rating.
                        if ((change.position.x - startPx).absoluteValue > touchSlop) moved = true
                        change.consume()
                        if (moved) {
                            onRating(
                                wishlistPoiRatingAtX(
                                    xPx = change.position.x,
                                    starWidthPx = starPx,
                                    gapPx = gapPx,
                                ),
                            )
                        }
                    }
                }
            },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        for (star in 1..5) {
            StarGlyph(wishlistPoiStarGlyph(star, rating))
        }
    }
}

/**
 * Draws one rating star: outlined when empty, filled, or a half star made by
 * clipping a filled star to the left half over an outlined one.
 */
@Composable
private fun StarGlyph(glyph: WishlistPoiStarGlyph) {
    // The 44.dp slot is wider than the 32.dp star, so every glyph takes the same space and is
    // centred with 6.dp on each side.
    Box(
        modifier = Modifier.size(44.dp),
        contentAlignment = Alignment.Center,
    ) {
        when (glyph) {
            WishlistPoiStarGlyph.Empty -> {
                // Uses the same dimmed tint and alpha as the outline of the half star, so the
                // empty parts of both glyphs look the same.
                Icon(
                    imageVector = Icons.Outlined.Star,
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = SysaTraColors.textTertiary.copy(alpha = 0.45f),
                )
            }
            WishlistPoiStarGlyph.Filled -> {
                Icon(
                    imageVector = Icons.Filled.FilledStar,
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = SysaTraColors.primary,
                )
            }
            WishlistPoiStarGlyph.Half -> {
                Box(modifier = Modifier.size(32.dp)) {
                    // The outline is drawn first because later Box children paint over earlier
                    // ones.
                    Icon(
                        imageVector = Icons.Outlined.Star,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        tint = SysaTraColors.textTertiary.copy(alpha = 0.45f),
                    )
                    // Spans 0.5 of the 32.dp slot (16.dp) and clips anything drawn past that edge.
                    Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .fillMaxWidth(0.5f)
                            .clipToBounds(),
                    ) {
                        Icon(
                            imageVector = Icons.Filled.FilledStar,
                            contentDescription = null,
                            modifier = Modifier.size(32.dp),
                            tint = SysaTraColors.primary,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Tapping a star reports its 1-based position, so taps yield 1..5 and never 0. A score of 0 leaves
 * every star outlined, and a score above 5 fills all five.
 */
@Composable
private fun SubscoreRow(label: String, score: Int, enabled: Boolean, onScoreChange: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            fontSize = 13.sp,
            color = SysaTraColors.textSecondary,
        )
        Row(verticalAlignment = Alignment.Top) {
            // Five stars; the ones up to the current score are filled.
        for (i in 1 until 6) {
                // Size comes before clickable and padding after it, so each star has a 36dp touch
                // target while the glyph is drawn in the 16dp left inside.
                Icon(
                    imageVector = if (i <= score) Icons.Filled.Star else Icons.Outlined.OutlinedStar,
                    contentDescription = null,
                    tint = if (i <= score) SysaTraColors.primary else SysaTraColors.textTertiary.copy(alpha = 0.45f),
                    modifier = Modifier
                        .size(36.dp)
                        .clickable(enabled = enabled) { onScoreChange(i) }
                        .padding(10.dp),
                )
            }
        }
    }
}

@Composable
private fun PhotoCard(
    photos: List<WishlistGpsStill>,
    title: String,
    subtitle: String,
    caption: String,
    onClick: () -> Unit,
    selected: Boolean,
    onTap: (Int, WishlistPoiPhotoTap) -> Unit,
) {
    SurfaceCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weighted column takes the leftover width, which keeps the caption pinned to the
            // right edge.
            Column(Modifier.weight(1f)) {
                Text(title, fontSize = 14.sp, color = SysaTraColors.textPrimary)
                Spacer(Modifier.height(2.dp))
                Text(subtitle, fontSize = 12.sp, color = SysaTraColors.textTertiary)
            }
            Text(caption, fontSize = 12.sp, color = SysaTraColors.textTertiary)
        }
        Spacer(Modifier.height(10.dp))
        // onClick fires on a long press of a thumbnail; plain taps go to onTap.
        PoiHorizontalThumbnailScroller(
            tasks = photos,
            selected = selected,
            contentPadding = PaddingValues(0.dp),
            onLongPress = onClick,
            onTap = onTap,
        )
    }
}

private val GuideMark = Color(0xFFF7E3B0)

private val CategoryIds = listOf(
    "street",
    "architecture",
    "nature",
    "food",
    "night_city",
    "history",
    "art",
    "people"
)

/**
 * Keyed by the same ids as CategoryIds; an id with no entry gives null from a lookup.
 */
private val CategoryLabelRes: Map<String, Int> = mapOf(
    "street" to R.string.wishlist_poi_category_street,
    "architecture" to R.string.wishlist_poi_category_architecture,
    "nature" to R.string.wishlist_poi_category_nature,
    "food" to R.string.wishlist_poi_category_food,
    "night_city" to R.string.wishlist_poi_category_night_city,
    "history" to R.string.wishlist_poi_category_history,
    "art" to R.string.wishlist_poi_category_art,
    "people" to R.string.wishlist_poi_category_people
)

internal sealed interface ContributeStep {
    data object Loading : ContributeStep
    data object NeedsBinding : ContributeStep
    data object Form : ContributeStep
    data object Done : ContributeStep
    data object AlreadyMastered : ContributeStep
    data class Error(
        val message: String
    ) : ContributeStep
}

private data class PoiLocationDraft(
    val mode: LocationMode,
    val lat: Double? = null,
    val lng: Double? = null
)

private enum class LocationMode {
    NONE,
    USE_STILL,
    PICK, EMPTY
}

@Composable
private fun Caption(
    text: String
) {
    Text(
        text, color = SysaTraColors.textSecondary, fontSize = 11.sp, fontWeight = FontWeight.Medium
    )
}

// This excerpt holds the photo preview dialog of the wishlist contribution sheet and a small
// helper that runs an optional click callback.
private fun invokeOptionalCallback(callback: (() -> Unit)?) {
    // A null callback does nothing.
    callback?.invoke()
}

private data class EditablePoiImage(
    val localImage: WishlistContributionImage,
    val caption: String
)

private data class CategoryPickerLabels(
    val photo: String
)

/**
 * This is composable because stringResource reads resources from the composition.
 */
@Composable
private fun categoryPickerLabels(): CategoryPickerLabels = CategoryPickerLabels(
    photo = stringResource(R.string.contribution_category_photo)
)

@Composable
private fun SurfaceCard(content: @Composable ColumnScope.() -> Unit) {
    /**
     * Clipping before background rounds the surface fill. Padding after background keeps the 16dp
     * inset inside the coloured area. Children are separated by 12dp.
     */
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(SysaTraColors.Surface)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content
    )
}

@Composable
private fun SectionLabel(text: String) {
    Text(
        text = text,
        color = SysaTraColors.TextSecondary,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold
    )
}

// Shows a note only for "pending" and "rejected" moderation states.
@Composable
private fun ModerationNote(status: String) {
    // Matching is exact and case-sensitive, so any other status yields null and no text.
    val label = when (status) {
        "pending" -> stringResource(R.string.wishlist_poi_moderation_pending)
        "rejected" -> stringResource(R.string.wishlist_poi_moderation_rejected)
        else -> null
    }
    if (label != null) {
        Text(
            text = label,
            color = SysaTraColors.TextSecondary,
            fontSize = 12.sp
        )
    }
}

@Composable
private fun FieldBox(modifier: Modifier, content: @Composable () -> Unit) {
    // Modifier order matters here. Clip comes before background so the fill takes the 8dp rounded
    // shape. The border reuses that shape so its outline follows the corners. Padding comes last
    // so it insets the content inside the border.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(SysaTraColors.Background)
            .border(1.dp, SysaTraColors.Border, RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp)
    ) {
        content()
    }
}

@Composable
private fun Chip(
    label: String,
    isSelected: Boolean,
    enabled: Boolean,
    showCheck: Boolean = false,
    showCloseLead: Boolean = false,
    showPlusLead: Boolean = false,
    onClick: () -> Unit,
) {
    // One colour for the lead icons and the label, so they always match the selection state.
    val content = if (isSelected) SysaTraColors.primaryInk else SysaTraColors.textSecondary
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(if (isSelected) SysaTraColors.primarySubtle else SysaTraColors.background)
            .border(
                1.dp,
                if (isSelected) SysaTraColors.primary else SysaTraColors.border,
                CircleShape,
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The lead flags are independent. If several are true, the icons show in the order check,
        // close, plus, all before the label.
        if (showCheck) {
            Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = content,
            )
        }
        if (showCloseLead) {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = content,
            )
        }
        if (showPlusLead) {
            Icon(
                imageVector = Icons.Filled.Add,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = content,
            )
        }
        Text(
            text = label,
            color = content,
            fontSize = 13.sp,
            maxLines = 1,
        )
    }
}

/**
 * in-Card pill 버튼.
 *
 *  - disabled = opacity 0.45 (아이콘 + text)
 *  - loading = CircularProgressIndicator, 아니면 showIcon 시 AutoAwesome 아이콘
 */
@Composable
private fun ComposeButton(
    text: String,
    isPro: Boolean,
    enabled: Boolean,
    showIcon: Boolean,
    isLoading: Boolean,
    onClick: () -> Unit,
) {
    // The disabled alpha applies to the icon tint and text only, not to the progress indicator or
    // the pro background.
    val alpha = if (enabled) 1f else 0.45f
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(if (isPro) SysaTraColors.primarySubtle else Color.Transparent)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Loading wins over showIcon. It does not block clicks by itself; only enabled does.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(12.dp),
                color = SysaTraColors.primaryInk,
                strokeWidth = 1.5.dp,
            )
        } else if (showIcon) {
            Icon(
                imageVector = Icons.Outlined.AutoAwesome,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = SysaTraColors.primaryInk.copy(alpha = alpha),
            )
        }
        Text(
            text = text,
            color = (if (isPro) SysaTraColors.primaryInk else SysaTraColors.textSecondary)
                .copy(alpha = alpha),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * 컬렉션 anchor 좌표 helper — placePoints 첫 좌표 반환 (없으면 null).
 */
internal fun wishlistPlaceAnchor(
    points: List<WishlistPlacePointDto>,
): WishlistContributionPoint? =
    points.firstOrNull()?.let {
        // Only the first point is the anchor; the rest are ignored, and an empty list gives null.
        WishlistContributionPoint(latitude = it.lat, longitude = it.lng)
    }

/**
 * bottom sheet 닫기 허용 여부.
 *
 *  - draggedPx = NaN → true
 *  - <= settledSlopPx → true
 *  - >= dismissDistancePx → true
 *  - else → false
 */
internal fun wishlistContributionSheetAllowsHide(
    draggedPx: Float,
    dismissDistancePx: Float,
    settledSlopPx: Float,
): Boolean {
    // Must run first: every comparison with NaN is false, so a NaN drag would otherwise reach the
    // last line and return false.
    if (draggedPx.isNaN()) return true
    // A drag at or below the slop counts as settled. With slop 8 and dismiss 120: 5 gives true, 60
    // gives false, 150 gives true.
    if (draggedPx <= settledSlopPx) return true
    // Only the band between slop and dismiss distance blocks hiding. If dismissDistancePx <=
    // settledSlopPx, every non-NaN drag allows it.
    return draggedPx >= dismissDistancePx
}

// Small state setters that the sheet's lambdas use to write values into Compose state.

private fun setDimensionScores(state: MutableState<Map<WishlistPoiDimension, Int>>, map: Map<WishlistPoiDimension, Int>) {
    state.value = map
}

private fun setSelectedTags(state: MutableState<Set<String>>, set: Set<String>) {
    state.value = set
}

private fun setOptionList(state: MutableState<List<String>>, list: List<String>) {
    state.value = list
}

private fun setDraftText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setChoiceList(state: MutableState<List<String>>, list: List<String>) {
    state.value = list
}

internal fun setSession(state: MutableState<WishlistPoiCandidateSession>, session: WishlistPoiCandidateSession) {
    state.value = session
}

private fun setInputText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setCount(state: MutableState<Int?>, integer: Int?) {
    state.value = integer
}

internal fun setCommentText(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * The parameter is non-null while the state is nullable, so this setter can store a request but
 * never clear it.
 */
private fun setComposeRequest(state: MutableState<ComposeRequest?>, request: ComposeRequest) {
    state.value = request
}

/**
 * Likewise, the prompt can be set here but not reset to null.
 */
private fun setCreditPrompt(state: MutableState<CreditPrompt?>, prompt: CreditPrompt) {
    state.value = prompt
}

/**
 * Passing null only drops the stored reference; the previous job is not cancelled here.
 */
private fun setJob(state: MutableState<Job?>, job: Job?) {
    state.value = job
}
