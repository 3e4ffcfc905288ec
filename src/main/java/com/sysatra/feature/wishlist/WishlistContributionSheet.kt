/*
 * Shows a modal bottom sheet where the user rates one place with overall stars, per-dimension
 * scores, feature tags, keywords and a comment, picks a main photo, and submits the result through
 * WishlistContributionViewModel. All editor state is remembered inside WishlistContributionSheet.
 * A LaunchedEffect keyed on poiId first refills that state from a saved draft or the last
 * published review in viewModel.memory. Save, keyword, generation and submit actions run on one
 * coroutine scope and use isSavingComment and isSavingKeywords as busy flags, which disable other
 * actions and make the sheet ignore dismiss requests. The preview, error, compose, spend and
 * discard dialogs are drawn after the sheet whenever their nullable or boolean state is set, and
 * the lookup composables at the end turn dimensions, polarities and tag ids into localized text.
 */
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
import com.sysatra.core.design.components.SysaTraStatusPill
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
import com.sysatra.feature.wishlist.domain.wishlistAiDraftDateText
import com.sysatra.feature.wishlist.domain.wishlistDraftExpectedCredits
import com.sysatra.feature.wishlist.domain.wishlistPoiAdoptKeyword
import com.sysatra.feature.wishlist.domain.wishlistPoiAiAvailability
import com.sysatra.feature.wishlist.domain.wishlistPoiDimension
import com.sysatra.feature.wishlist.domain.wishlistPoiEffectiveKeywords
import com.sysatra.feature.wishlist.domain.wishlistPoiFeatureTagIds
import com.sysatra.feature.wishlist.domain.wishlistPoiHandwrittenComment
import com.sysatra.feature.wishlist.domain.wishlistPoiPolarityForScore
import com.sysatra.feature.wishlist.domain.wishlistPoiRequestFacets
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
 * Fraction of the screen height that becomes dismissGate.dismissDistancePx. For example, an 800 dp
 * tall screen at density 2.0 is 1600 px, and 1600 × 0.38 gives 608 px.
 */
const val WISHLIST_CONTRIBUTION_SHEET_DISMISS_FRACTION = 0.38f

// Sheet layout in dp, and the photo viewer's swipe distance in px.
private const val WishlistPoiSheetHorizontal = 20
/**
 * Top and bottom padding of the scrolling column, paired with the horizontal padding above.
 */
private const val WishlistPoiSheetVertical = 16
/**
 * Gap between every direct child of the sheet's main column, set through Arrangement.spacedBy.
 */
private const val WishlistPoiSectionSpacing = 16
/**
 * Minimum height of both the comment field and the keyword field, so a one-line field still lines
 * up with the button next to it, which is aligned to the bottom.
 */
private const val WishlistPoiComposerMinHeight = 56
/**
 * Minimum height of the final submit button, applied with heightIn.
 */
private const val WishlistPoiSubmitButtonMinHeight = 48
/**
 * Horizontal drag in pixels, not dp, that the preview dialog needs before it changes photo. The
 * same value works in both directions: at least -120 moves to the next photo and at least +120
 * moves to the previous one.
 */
private const val WishlistPoiDragThreshold = 120f

/**
 * Editor for one place's contribution. bound is the raw media list, which is filtered for display
 * but passed unfiltered on submit. isEditable gates almost every input. onSubmit, when it is
 * given, runs the moment submit is tapped and before the save starts. After a successful save,
 * onSaved and then onDismiss are called. The caller is expected to remove the sheet in response,
 * because onDismiss is the only exit this code offers apart from the sheet's own dismiss request.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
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
    // Keeps only non-video entries with a non-blank uri and drops later entries that repeat an id.
    // The thumbnail row and the preview dialog both index into this list, so a thumbnail's index
    // is also its page in the preview. The list is recomputed only when bound changes by equality.
    val photos = remember(bound) {
        bound
            .filter { !it.isVideo && it.uri.isNotBlank() }
            .distinctBy { it.id }
    }
    // The venue kind is derived from the two categories and the name, and it alone decides which
    // score dimensions and which feature tags the sheet offers below.
    val venue = remember(placeCategory, listCategory, placeName) {
        wishlistPoiVenueKind(placeCategory, listCategory, placeName)
    }
    val dimensions = remember(venue) { wishlistPoiSubscoreDimensions(venue) }
    val featureTagIds = remember(venue) { wishlistPoiFeatureTagIds(venue) }

    // Starts from the caller's rating only if wishlistRatingValid accepts it, otherwise from 0.0.
    // At 0.0 every star draws empty and submit stays disabled until a star is tapped.
    var rating5 by remember {
        mutableDoubleStateOf(rating?.takeIf(::wishlistRatingValid) ?: 0.0)
    }
    var comment by remember { mutableStateOf(existingComment) }
    // Holds only the dimensions the user has scored. A dimension that is missing from the map
    // means "not scored", not zero.
    var subscores by remember { mutableStateOf<Map<WishlistPoiDimension, Int>>(emptyMap()) }
    var featureTags by remember { mutableStateOf(emptySet<String>()) }
    // keywords is the saved list that is shown as removable chips, while keywordDraft is the
    // unsaved text still in the input field.
    var keywords by remember { mutableStateOf(emptyList<String>()) }
    var keywordDraft by remember { mutableStateOf("") }
    // Read from memory once on the first composition, and read again only after a keyword save
    // finishes.
    var recentKeywords by remember { mutableStateOf(viewModel.memory.recentKeywords()) }
    // Holds the generated candidate batches and which one is active. It is replaced whole on
    // restore, on navigation and when a new batch arrives, never changed in place.
    var session by remember { mutableStateOf(WishlistPoiCandidateSession()) }
    var selectedId by remember { mutableStateOf<String?>(null) }
    // A non-null value opens PhotoPreviewDialog at that index into photos, and null closes it.
    var previewIndex by remember { mutableStateOf<Int?>(null) }
    // Busy flag for comment saves and also for the final submit.
    var isSavingComment by remember { mutableStateOf(false) }
    // Busy flag for keyword saves and also for text generation. Together with isSavingComment it
    // forms hasPendingEdits.
    var isSavingKeywords by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // A non-null value shows the compose dialog. The request records the venue at tap time, so the
    // dialog can check that the venue has not changed before it writes the comment.
    var creditRequest by remember { mutableStateOf<CreditRequest?>(null) }
    // A non-null value shows the credit spend dialog. Its candidateIntent is passed through to
    // generation.
    var creditPrompt by remember { mutableStateOf<SpendPrompt?>(null) }
    var showDiscardConfirmation by remember { mutableStateOf(false) }
    // Both focus flags are written by onFocusChanged and drive the LaunchedEffect that expands the
    // sheet.
    var commentFieldFocused by remember { mutableStateOf(false) }
    var keywordFieldFocused by remember { mutableStateOf(false) }

    // Scope tied to this composable. Every save, submit and generation runs here, so they are
    // cancelled when the sheet leaves composition.
    val scope = rememberCoroutineScope()
    val sheetDensity = LocalDensity.current
    // Created once. Its distance fields are reassigned on every recomposition, so they follow
    // changes to screen height or density, such as a rotation.
    val dismissGate = remember { WishlistContributionDismissGate() }
    // Screen height in dp is turned into pixels and scaled by the dismiss fraction. For example,
    // 700 dp at density 3.0 gives 2100 px, and 2100 × 0.38 gives 798 px.
    dismissGate.dismissDistancePx = with(sheetDensity) {
        LocalConfiguration.current.screenHeightDp.dp.toPx() * WISHLIST_CONTRIBUTION_SHEET_DISMISS_FRACTION
    }
    // 24 dp in pixels. For example, 72 px at density 3.0.
    dismissGate.settledSlopPx = with(sheetDensity) { 24.dp.toPx() }
    // With skipPartiallyExpanded the sheet has no half-open stop. Every target value the sheet
    // proposes must pass allowSheetValueChange together with the gate, which can refuse the
    // change.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { target ->
            allowSheetValueChange(dismissGate, target)
        },
    )
    // The state is handed to the gate only after it exists, because the confirmValueChange lambda
    // that reads the gate is built first. The assignment repeats on every recomposition.
    dismissGate.sheetState = sheetState
    // SideEffect runs after each committed composition, so noteExpandedOffset reads the sheet
    // state as of the frame that was just applied.
    SideEffect {
        noteExpandedOffset(sheetState, dismissGate)
    }
    // Written once by the title column's onGloballyPositioned, holding the first window y the
    // title reported.
    var sheetTitleBaseOffsetPx by remember { mutableStateOf<Float?>(null) }

    // stringResource is @Composable, so the messages that coroutines and click lambdas need are
    // resolved here during composition and captured as plain strings.
    val submitFailed = stringResource(R.string.wishlist_poi_submit_failed)
    val composeFailed = stringResource(R.string.wishlist_poi_compose_failed)
    // The separator and terminator are used only when the compose dialog joins sentences into the
    // comment.
    val composeSeparator = stringResource(R.string.wishlist_poi_compose_separator)
    val composeTerminator = stringResource(R.string.wishlist_poi_compose_terminator)

    // Derived again on every composition. While it is true, the sheet ignores dismiss requests and
    // most buttons are disabled.
    val hasPendingEdits = isSavingComment || isSavingKeywords
    // Each lookup is a remembered lambda. It is rebuilt only when one of its localized strings
    // changes.
    val reviewPhrase = phraseLookup()
    val dimensionLabel = dimensionNameLookup()
    val featureTagPhrase = featurePhraseLookup()

    // Restores a saved draft, or the last published review, for this place.
    LaunchedEffect(poiId) {
        // A draft takes priority over the published review. The published review is used only for
        // subscores, tags and keywords, because the fields read only from the draft are skipped
        // when there is no draft.
        val draft = viewModel.memory.loadDraft(poiId)
        val published = viewModel.memory.loadPublished(poiId)
        val payload = draft ?: published
        // Drops keys that wishlistPoiDimension maps to null and scores outside 1..5. For example,
        // a stored score of 0 or 6 is discarded, while 4 is kept as long as its key maps to a
        // dimension.
        val restoredSubscores = (payload?.subscores ?: emptyMap()).mapNotNull { (key, score) ->
            val dimension = wishlistPoiDimension(key) ?: return@mapNotNull null
            score.takeIf { it in 1..5 }?.let { dimension to it }
        }.toMap()
        val restoredFeatureTags = payload?.featureTagIds?.toSet() ?: emptySet()
        val restoredKeywords = payload?.keywords ?: emptyList()
        // The restored values overwrite state only when some payload exists. With no draft and no
        // published review, the empty defaults remain.
        if (payload != null) {
            subscores = restoredSubscores
            featureTags = restoredFeatureTags
            keywords = restoredKeywords
        }
        // Rating, comment, keyword draft, main photo and candidate session are restored only from
        // a draft, never from the published review.
        if (draft != null) {
            // An invalid draft rating keeps the current rating5, which is the caller's rating if
            // it was valid, otherwise 0.0.
            rating5 = draft.rating.takeIf(::wishlistRatingValid) ?: rating5
            // An empty draft comment leaves existingComment in place instead of clearing it.
            if (draft.comment.isNotEmpty()) comment = draft.comment
            keywordDraft = draft.keywordDraft
            // The saved main photo is restored only if an entry with that id is still in photos,
            // so selectedId never points at a photo the sheet cannot show.
            if (draft.selectedAssetId != null && photos.any { it.id == draft.selectedAssetId }) {
                selectedId = draft.selectedAssetId
            }
            // The stored batches are rebuilt and then checked against a signature taken from the
            // restored rating, subscores, tags and keywords. These are the same four inputs whose
            // signature is recorded when a new batch is appended. rating5 already holds the value
            // just restored, because the state write is visible to the read that follows it.
            session = WishlistPoiCandidateSession(
                batches = draft.batches,
                activeBatchIndex = draft.activeBatch,
                inputSignature = draft.signature,
            ).invalidateIfSignatureChanged(
                wishlistPoiReviewSignature(rating5, restoredSubscores, restoredFeatureTags, restoredKeywords),
            )
        }
    }

    // Keyed on both flags, so it runs again on each focus change. Gaining focus in either field
    // opens the sheet fully, and losing focus does nothing.
    LaunchedEffect(commentFieldFocused, keywordFieldFocused) {
        if (commentFieldFocused || keywordFieldFocused) {
            sheetState.expand()
        }
    }

    // A dismiss request made while a save, submit or generation is running is ignored, so the
    // result of that call can still update state.
    ModalBottomSheet(
        onDismissRequest = {
            if (!hasPendingEdits) {
                onDismiss()
            }
        },
        sheetState = sheetState,
        containerColor = SysaTraColors.background,
    ) {
        // A single vertically scrolling column holds every section, so a long form scrolls inside
        // the sheet.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = WishlistPoiSheetHorizontal.dp, vertical = WishlistPoiSheetVertical.dp),
            verticalArrangement = Arrangement.spacedBy(WishlistPoiSectionSpacing.dp),
        ) {
            // Only the first reported position is stored. Later layout passes see a non-null value
            // and leave it as it is.
            Column(
                modifier = Modifier.onGloballyPositioned { coordinates ->
                    // Keeps the first position the title settled at.
                    val nextOffset = coordinates.positionInWindow().y
                    if (sheetTitleBaseOffsetPx == null) {
                        sheetTitleBaseOffsetPx = nextOffset
                    }
                },
            ) {
                Text(text = placeName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            }
            // Nulls and blank parts are dropped before joining with a comma. For example, address
            // "A", region null and source " " show just "A", and the line is omitted when nothing
            // remains.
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
            // Thumbnails scroll sideways. Tapping one opens the preview at that same index.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each thumbnail's content description is its date text, or empty when the time
                // taken is unknown.
                photos.forEachIndexed { index, still ->
                    AsyncImage(
                        model = still.uri,
                        contentDescription = formatWishlistPoiDate(still.takenAtMillis),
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
                // Star n is filled when n ≤ rating5. For example, a restored 3.5 fills stars 1 to
                // 3 and leaves star 4 empty, because 4 ≤ 3.5 is false. A tap always sets a whole
                // number.
                repeat(5) { index ->
                    val star = index + 1
                    // The accessibility label is resolved separately for each star, because the
                    // glyph text alone does not say which star it is.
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

            // One row of five buttons is shown for each dimension of the venue. The button whose
            // number equals the stored score is drawn as selected.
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
                        // Adding a pair to the map replaces any earlier score for the same
                        // dimension, so tapping 2 after 4 leaves only 2.
                        WishlistEditorialButton(
                            title = score.toString(),
                            onClick = { subscores = subscores + (dimension to score) },
                            enabled = isEditable,
                            style = if (score == selected) EditorialButtonStyle.SELECTED else EditorialButtonStyle.SECONDARY,
                        )
                    }
                }
            }

            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Tags are listed in the venue's fixed order. Tapping one toggles its membership
                // in featureTags, and a selected tag's title is wrapped with the chip_selected
                // format.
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
                // The comment field grows from one to three visible lines. Its focus feeds
                // commentFieldFocused, which expands the sheet.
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
                // Saves only the comment text. The isSavingComment check blocks a second launch
                // from a fast double tap, and finally clears the flag even if saveComment throws
                // or is cancelled. A false result shows submitFailed.
                WishlistEditorialButton(
                    title = stringResource(R.string.wishlist_poi_save_comment),
                    onClick = {
                        if (!isSavingComment) {
                            isSavingComment = true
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
                // The keyword input also allows up to three lines. Its content stays in
                // keywordDraft until it is saved.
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
                // The list that saveKeywords returns replaces keywords, then the draft is cleared
                // and recent keywords are reread. If the call throws, those steps are skipped and
                // the draft stays. This button is gated on isSavingKeywords alone, so it stays
                // enabled while a comment save or submit is running.
                WishlistEditorialButton(
                    title = stringResource(R.string.wishlist_poi_save_keywords),
                    onClick = {
                        if (!isSavingKeywords) {
                            isSavingKeywords = true
                            scope.launch {
                                try {
                                    keywords = viewModel.saveKeywords(poiId, keywordDraft, keywords)
                                    keywordDraft = ""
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

            // Tapping a chip removes the first entry equal to that keyword, because List minus
            // removes a single occurrence.
            if (keywords.isNotEmpty()) {
                FlowRow(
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

            // Without any remembered keywords, a hint is shown instead of the chip row.
            if (recentKeywords.isEmpty()) {
                Text(
                    text = stringResource(R.string.wishlist_poi_no_text_memory_hint),
                    color = SysaTraColors.ink2,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Tapping adds the keyword and keeps one copy of each entry. For example, [a,
                    // b] plus a becomes [a, b, a], which distinct turns back into [a, b].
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

            // The batch navigator appears only once at least one batch exists. The label is
            // 1-based, so index 1 of 3 batches reads "v2 / 3". Previous is enabled above index 0,
            // and next is enabled below the last index.
            if (session.batches.isNotEmpty()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = wishlistContributionVersionLabel(session.activeBatchIndex + 1, session.batches.size),
                        color = SysaTraColors.ink3,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.weight(1f))
                    WishlistEditorialButton(
                        title = stringResource(R.string.wishlist_poi_previous_batch),
                        onClick = { session = session.selectPrevious() },
                        enabled = session.activeBatchIndex > 0,
                        style = EditorialButtonStyle.SECONDARY,
                    )
                    WishlistEditorialButton(
                        title = stringResource(R.string.wishlist_poi_next_batch),
                        onClick = { session = session.selectNext() },
                        enabled = session.activeBatchIndex < session.batches.lastIndex,
                        style = EditorialButtonStyle.SECONDARY,
                    )
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Opens the spend dialog with the Generate prompt. It needs at least one usable
                // photo and no running work.
                WishlistEditorialButton(
                    title = stringResource(R.string.wishlist_poi_start_generate),
                    onClick = { creditPrompt = SpendPrompt.Generate },
                    enabled = isEditable && photos.isNotEmpty() && !hasPendingEdits,
                    style = EditorialButtonStyle.SECONDARY,
                )
                // Opens the compose dialog, recording the current venue and photos with a Refresh
                // intent.
                WishlistEditorialButton(
                    title = stringResource(R.string.wishlist_poi_compose_comment),
                    onClick = {
                        creditRequest = CreditRequest(
                            venue = venue,
                            photos = photos,
                            candidateIntent = WishlistPoiCandidateIntent.Refresh,
                        )
                    },
                    enabled = isEditable && !hasPendingEdits,
                    style = EditorialButtonStyle.SECONDARY,
                )
                // Opens the discard confirmation. It stays enabled even when isEditable is false.
                WishlistEditorialButton(
                    title = stringResource(R.string.wishlist_poi_discard_title),
                    onClick = { showDiscardConfirmation = true },
                    enabled = !hasPendingEdits,
                    style = EditorialButtonStyle.SECONDARY,
                )
            }

            // onSubmit runs synchronously before the coroutine starts. isSavingComment is set
            // without a guard check, because the enabled condition already excludes any running
            // work and an invalid rating. On success the draft is cleared, then onSaved and
            // onDismiss are called in that order. On failure the sheet stays open with
            // submitFailed. The photos argument is the unfiltered bound list.
            WishlistEditorialButton(
                title = stringResource(R.string.wishlist_poi_submit_contribution),
                onClick = {
                    onSubmit?.invoke()
                    isSavingComment = true
                    scope.launch {
                        try {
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
                            if (saved) {
                                viewModel.memory.clearDraft(poiId)
                                onSaved()
                                onDismiss()
                            } else {
                                errorMessage = submitFailed
                            }
                        } finally {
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

    // The dialog lives only while previewIndex is non-null. Choosing a photo there writes
    // selectedId back into this sheet.
    previewIndex?.let { index ->
        PhotoPreviewDialog(
            photos = photos,
            initialIndex = index,
            selectedId = selectedId,
            onSelect = { selectedId = it },
            onDismiss = { previewIndex = null },
        )
    }
    // The title is always the submit-failure string. The body is whichever message was set, either
    // submitFailed or composeFailed.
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
    // Confirming clears the request first and then builds the comment locally, without any
    // view-model call.
    creditRequest?.let { request ->
        AlertDialog(
            onDismissRequest = { creditRequest = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        creditRequest = null
                        // Builds the comment from the chosen scores, tags and keywords.
                        val sentences = buildList {
                            // Only scores for which wishlistPoiPolarityForScore returns a polarity
                            // add a phrase. Entries follow the map's insertion order, and
                            // re-scoring a dimension keeps its original position.
                            subscores.forEach { (dimension, score) -> wishlistPoiPolarityForScore(score)?.let { add(reviewPhrase(dimension, it)) } }
                            // Selected tags are added in the venue's tag order, not in the order
                            // they were tapped.
                            featureTagIds.filter { it in featureTags }.forEach { add(featureTagPhrase(it)) }
                            addAll(keywords)
                            // The unsaved keyword text is included after trimming, even though it
                            // has not been saved as a keyword.
                            if (keywordDraft.isNotBlank()) add(keywordDraft.trim())
                        }
                        if (sentences.isNotEmpty() && request.venue == venue) {
                            // The comment is overwritten only when at least one sentence exists
                            // and the venue still equals the one recorded in the request. For
                            // example, one positive taste phrase P and the keyword k give P +
                            // separator + k + terminator.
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
    // Copied to a local val so the smart cast holds, and so the coroutine keeps this prompt after
    // creditPrompt is set back to null.
    val prompt = creditPrompt
    if (prompt != null) {
        // Confirming closes the dialog, marks generation busy and launches the request. Cancelling
        // or tapping outside only clears creditPrompt.
        AlertDialog(
            onDismissRequest = { creditPrompt = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        creditPrompt = null
                        isSavingKeywords = true
                        scope.launch {
                            // finally clears the busy flag whether generation returns a batch,
                            // returns null, throws or is cancelled.
                            try {
                                // Credits are allowed only on this confirmed path. A null result
                                // shows composeFailed. Otherwise the generated texts become the
                                // session's newest batch. isSavingKeywords acts as the busy flag
                                // during the call.
                                val generated = viewModel.generateCandidatePackage(
                                    poiId, venue, prompt.candidateIntent, allowCredits = true,
                                    placeName = placeName,
                                    rating = rating5,
                                    facets = wishlistPoiRequestFacets(
                                        subscores, featureTagIds.filter { it in featureTags }.map(featureTagPhrase), venue, reviewPhrase,
                                    ) { dimension, score -> "${dimensionLabel(dimension)} $score/5" },
                                    keywords = wishlistPoiEffectiveKeywords(keywords, keywordDraft),
                                    userComment = wishlistPoiHandwrittenComment(comment, session.previousBodies.toSet()),
                                    previousBodies = session.previousBodies,
                                )
                                // A null package leaves the session unchanged and shows
                                // composeFailed in the error dialog.
                                if (generated == null) {
                                    errorMessage = composeFailed
                                } else {
                                    // The batch is stored with a signature of the current rating,
                                    // subscores, tags and keywords. When appendBatch returns null,
                                    // the session stays as it was.
                                    session = session.appendBatch(
                                        generated,
                                        wishlistPoiReviewSignature(rating5, subscores, featureTags, keywords),
                                    ) ?: session
                                }
                            } finally {
                                isSavingKeywords = false
                            }
                        }
                    },
                ) {
                    // The confirm label comes from the prompt's resource id, so each SpendPrompt
                    // object chooses its own wording.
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
                    // Cancelling only closes the dialog and starts no call.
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
    // Both the confirm button and a tap outside set showDiscardConfirmation back to false.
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
 * Full-screen photo viewer. index starts at initialIndex and is remembered without a key, so it
 * moves independently while the dialog stays open. Each time previewIndex becomes non-null, the
 * dialog enters composition again and starts from the new initial index.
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
    // Draws nothing when the index is outside photos. For example, if the list shrinks while the
    // dialog is showing.
    val photo = photos.getOrNull(index) ?: return
    val hasPrevious = index > 0
    // hasPrevious and hasNext are computed for each composition and captured by the drag handler
    // and the arrow buttons.
    val hasNext = index < photos.lastIndex

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
        content = {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(SysaTraColors.ink6)
                    .pointerInput(photos.size, index) {
                        // The running sum is reset at drag start and at drag end, so each swipe is
                        // judged on its own.
                        var totalDrag = 0f
                        detectHorizontalDragGestures(
                            onDragStart = { totalDrag = 0f },
                            onHorizontalDrag = { change, dragAmount ->
                                change.consume()
                                totalDrag += dragAmount
                            },
                            onDragEnd = {
                                when {
                                    // A drag of -150 px on index 0 of three photos moves to index
                                    // 1. A drag of -100 px does nothing, because it is under the
                                    // 120 px threshold. At the last photo even a long left drag
                                    // does nothing.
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
                    model = photo.uri,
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
                    // The position shown is 1-based. For example, index 1 of five photos reads
                    // "2/5".
                    SysaTraStatusPill(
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

                // The arrows appear only when a neighbouring photo exists, so a tap can never move
                // the index out of range.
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

                // Resolved once and used for both the visible label and the semantics description,
                // so screen readers hear the same text as the label.
                val setMainPhotoText = stringResource(
                    R.string.wishlist_poi_set_main_photo,
                    formatWishlistPoiDate(photo.takenAtMillis),
                )
                // Tapping marks this photo as the main one but leaves the dialog open. The gold
                // container shows that the displayed photo is the current selection.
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
 * Builds the batch label from a 1-based active batch number and the total count.
 */
private fun wishlistContributionVersionLabel(activeBatch: Int, count: Int): String =
    "v$activeBatch / $count"

/** The day a photo was taken, or an empty string when its time is unknown (0). */
private fun formatWishlistPoiDate(takenAtMillis: Long): String =
    if (takenAtMillis > 0) wishlistAiDraftDateText(takenAtMillis) else ""

/**
 * Snapshot taken when compose is tapped. The confirm handler compares its venue with the current
 * venue before writing the comment.
 */
private data class CreditRequest(
    val venue: WishlistPoiVenue,
    val photos: List<WishlistGpsStill>,
    val candidateIntent: WishlistPoiCandidateIntent,
)

/**
 * Each object carries the dialog's title and body strings, the confirm label resource and the
 * intent that is forwarded to generateCandidatePackage.
 */
private sealed class SpendPrompt(val title: String, val body: String, val confirmTextRes: Int, val candidateIntent: WishlistPoiCandidateIntent) {
    /**
     * Uses the submit label for its confirm button and the Refresh intent.
     */
    object Submit : SpendPrompt(
        title = "",
        body = "",
        confirmTextRes = R.string.wishlist_poi_submit_contribution,
        candidateIntent = WishlistPoiCandidateIntent.Refresh,
    )

    /**
     * The object that the generate button sets, using the generate label for its confirm button
     * and the Refresh intent.
     */
    object Generate : SpendPrompt(
        title = "",
        body = "",
        confirmTextRes = R.string.wishlist_poi_start_generate,
        candidateIntent = WishlistPoiCandidateIntent.Refresh,
    )
}

// Maps each facet and polarity to its localized phrase.
@Composable
private fun phraseLookup(): (WishlistPoiDimension, WishlistPoiPolarity) -> String {
    // Fourteen strings, one positive and one negative for each of the seven dimensions, resolved
    // during composition so the returned lambda can run outside it.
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
    // Keyed on all fourteen strings, so the lambda is rebuilt only when one of them changes, for
    // example after a locale change.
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
                // The Positive polarity picks the positive phrase, and any other polarity picks
                // the negative one. The same rule applies on every row.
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
 * The same dimension and polarity mapping as phraseLookup, but with the strings passed as
 * arguments and no composition needed.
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
    // Any polarity other than Positive selects the negative string.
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

/**
 * Maps each dimension to its localized subscore label. The label is used above each score row and
 * inside the "label n/5" facet text sent to generation.
 */
@Composable
private fun dimensionNameLookup(): (WishlistPoiDimension) -> String {
    val taste = stringResource(R.string.wishlist_poi_subscore_taste)
    val ambience = stringResource(R.string.wishlist_poi_subscore_ambience)
    val service = stringResource(R.string.wishlist_poi_subscore_service)
    val location = stringResource(R.string.wishlist_poi_subscore_location)
    val room = stringResource(R.string.wishlist_poi_subscore_room)
    val design = stringResource(R.string.wishlist_poi_subscore_design)
    val breakfast = stringResource(R.string.wishlist_poi_subscore_breakfast)
    // The when is used as an expression without an else, so these seven branches cover every
    // dimension. Adding a dimension requires a new branch here.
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
    // Eight strings, seven for known tag ids plus the quiet phrase that every other id receives.
    val view = stringResource(R.string.wishlist_poi_feature_view_natural)
    val architecture = stringResource(R.string.wishlist_poi_feature_architecture)
    val design = stringResource(R.string.wishlist_poi_feature_design)
    val historic = stringResource(R.string.wishlist_poi_feature_historic)
    val onsen = stringResource(R.string.wishlist_poi_feature_onsen)
    val pool = stringResource(R.string.wishlist_poi_feature_pool)
    val family = stringResource(R.string.wishlist_poi_feature_family)
    val quiet = stringResource(R.string.wishlist_poi_feature_quiet)
    // Keys are compared exactly. For example, "pool" maps to the pool phrase, while "Pool" or an
    // unlisted id falls through to quiet.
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
