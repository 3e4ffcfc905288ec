/*
 * Lays out the draft preview as a Scaffold with a back action in the top bar, one
 * deliver-or-cancel button in the bottom bar, and a single LazyColumn of sections. The draft view
 * model's state is collected once and read for the platform, longform grouping, generation
 * options, caption fields and the generated v2 pack. Caption edits go straight to view-model
 * methods. Photo, persona, product, place, weather and memoir changes leave only through the
 * callbacks. Delivery and every copy button call deliverCaption() when tapped, so they use the
 * caption as it stands at that moment. CaptionV2Picks draws the v2 pick lists, and
 * PickSectionTitle and SwitchRow are small layout helpers.
 */
package com.sysatra.feature.socialpublish.ui

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.delivery.SocialDeliverCaption
import com.sysatra.feature.socialpublish.domain.CaptionV2GenerationPack
import com.sysatra.feature.socialpublish.domain.DraftPlaceSectionItem
import com.sysatra.feature.socialpublish.domain.DraftPreviewChannel
import com.sysatra.feature.socialpublish.domain.KeyFactCopy
import com.sysatra.feature.socialpublish.domain.KeyFactFieldSpec
import com.sysatra.feature.socialpublish.domain.SocialPlatform
import com.sysatra.feature.socialpublish.memoir.domain.MemoirGenerationSpec
import com.sysatra.feature.socialpublish.service.StyleProfileRebuildService

/**
 * The draft preview that [SocialDraftEntryRoute] shows: preview channel, photos, persona,
 * products, place and weather, the caption with its generated candidates, and delivery. The
 * caption itself lives in [draftViewModel]; everything else comes in as state and callbacks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SocialDraftPreviewScreen(
    draftViewModel: SocialDraftViewModel,
    orderedRefs: List<String>,
    imageUriForRef: (String) -> Uri?,
    onDeliver: (SocialPlatform, SocialDeliverCaption) -> Unit,
    isDelivering: Boolean,
    onCancelDeliver: () -> Unit,
    onClose: () -> Unit,
    onMoveOrderedRef: (String, String) -> Unit,
    onRemovePhoto: (String) -> Unit,
    onOpenSupplement: (() -> Unit)?,
    personaOptions: List<SocialDraftPersonaOption>,
    selectedPersonaOptionId: String,
    onSelectPersona: (String) -> Unit,
    onRunProductRecognition: () -> Unit,
    isRecognizingProducts: Boolean,
    selectedProductNames: Set<String>,
    onToggleProduct: (String) -> Unit,
    previewChannel: DraftPreviewChannel,
    onSelectChannel: (DraftPreviewChannel) -> Unit,
    useWeatherInCopy: Boolean,
    weatherSummary: String?,
    onUseWeatherInCopyChange: (Boolean) -> Unit,
    placeSectionItems: List<DraftPlaceSectionItem>,
    useMultiPlace: Boolean,
    restaurantShopName: String,
    onUseMultiPlaceChange: (Boolean) -> Unit,
    onRestaurantShopNameChange: (String) -> Unit,
    onAddPlace: () -> Unit,
    onRemovePlace: (String) -> Unit,
    canUndoPhotoPool: Boolean,
    isRefiningPhotos: Boolean,
    onUndoPhotoPool: () -> Unit,
    onRefinePhotos: () -> Unit,
    memoirCanReplenish: Boolean,
    onReplenishMemoir: (() -> Unit)?,
    memoirLengthIndex: Int?,
    onMemoirLengthChange: ((Int) -> Unit)?,
    onOpenLongform: () -> Unit,
    styleLearningStatus: StyleProfileRebuildService.StyleLearningStatusSummary,
    showStyleLearningPrompt: Boolean,
    onOpenStyleLearning: () -> Unit,
    onDismissStyleLearningPrompt: () -> Unit,
    onGenerate: () -> Unit = { draftViewModel.generateVariants() },
    onDemotePhoto: ((String) -> Unit)? = null,
    onSortPhotosByTime: (ascending: Boolean) -> Unit = {},
    onReorderPhotosByQuality: () -> Unit = {},
    onAddPhotos: (() -> Unit)? = null,
    onCopyTitle: (SocialDeliverCaption) -> Unit = {},
    onCopyBody: (SocialDeliverCaption) -> Unit = {},
    onCopyHashtags: (SocialDeliverCaption) -> Unit = {},
    keyFactFields: List<KeyFactFieldSpec> = emptyList(),
    keyFactValues: Map<String, String> = emptyMap(),
    onKeyFactChange: (fieldId: String, value: String) -> Unit = { _, _ -> },
    onEditShopCard: (() -> Unit)? = null,
    heroProductName: String? = null,
    onToggleHero: (String) -> Unit = {},
    onRegroupLongform: () -> Unit = {},
) {
    // Collected with the lifecycle, so updates stop while the screen is below the started state,
    // and every new state recomposes the sections that read it.
    val draftState by draftViewModel.uiState.collectAsStateWithLifecycle()
    // Kept for string builders that take Resources directly instead of a composable resource
    // lookup, namely the delivery label and the generate-button title.
    val resources = LocalContext.current.resources
    // One reorder state is shared by every thumbnail in the strip, so a drag in one cell is judged
    // against the others.
    val reorderState = rememberDraftPhotoReorderState()
    // Null when the selected id matches no option. The product row then falls back to an empty
    // list.
    val selectedPersona = personaOptions.firstOrNull { it.id == selectedPersonaOptionId }

    // The Scaffold's padding is applied to the LazyColumn so its content is not drawn under the
    // top and bottom bars.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(SocialDraftPreviewCopy.screenTitleRes())) },
                navigationIcon = {
                    TextButton(onClick = onClose) {
                        Text(stringResource(SocialDraftPreviewCopy.backRes()))
                    }
                },
            )
        },
        bottomBar = {
            // While a delivery runs, the button cancels it instead of starting another.
            SysaTraPrimaryButton(
                onClick = {
                    if (isDelivering) {
                        onCancelDeliver()
                    } else {
                        // The platform and caption are read when the button is tapped, so the
                        // delivery gets the current edits. The button is enabled only while there
                        // is at least one photo.
                        onDeliver(draftState.platform, draftViewModel.deliverCaption())
                    }
                },
                modifier = Modifier.padding(16.dp),
                enabled = orderedRefs.isNotEmpty(),
            ) {
                Text(
                    if (isDelivering) {
                        stringResource(SocialDraftPreviewCopy.deliverCancelRes())
                    } else {
                        // Built from Resources and the platform rather than a single string
                        // resource, so the label names the current platform.
                        SocialDraftPreviewCopy.deliverTo(resources, draftState.platform)
                    },
                )
            }
        },
        containerColor = SysaTraColors.background,
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // There is one chip per channel value. A chip shows as selected only when the parent
            // passes that channel back as previewChannel, since tapping just reports the channel.
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(DraftPreviewChannel.entries.toList()) { channel ->
                        FilterChip(
                            selected = channel == previewChannel,
                            onClick = { onSelectChannel(channel) },
                            label = { Text(stringResource(channel.displayShortNameRes())) },
                        )
                    }
                }
            }
            // These items exist only for longform channels: the generate-article button and, once
            // the view model has a grouping, the grouped photo sections.
            if (previewChannel.isLongform) {
                item {
                    SysaTraPrimaryButton(onClick = onOpenLongform) {
                        Text(stringResource(R.string.social_draft_preview_longform_generate))
                    }
                }
                // The photos' grouping into days and places, once extracted, edited before the article is written.
                draftState.advancedGrouping?.let { grouping ->
                    item {
                        // A ref with no image URI is given Uri.EMPTY, so the grouped sections
                        // always get a non-null URI. Regrouping is disabled while the grouping is
                        // busy, and the day, POI and annotation edits go straight to the view
                        // model.
                        GroupedPhotoSections(
                            grouping = grouping,
                            imageUriForRef = { imageUriForRef(it) ?: Uri.EMPTY },
                            regroupDisabled = draftState.longformGroupingBusy,
                            onRegroup = onRegroupLongform,
                            onAddDay = draftViewModel::addGroupingDay,
                            onAddPoi = draftViewModel::addGroupingPoi,
                            onDeletePoi = draftViewModel::deleteGroupingPoi,
                            onAnnotationChange = draftViewModel::updateGroupingAnnotation,
                        )
                    }
                }
            }
            // A single lazy item holds the photo strip, the photo tools row and, for memoirs, the
            // length presets, so they scroll as one block.
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Refs are the lazy keys, so a ref may appear only once. Each thumbnail shows
                    // whether the view model has a VL cache entry for it and whether it is queued
                    // in pendingVLRefs, and a tap on that marker toggles the queue.
                    items(orderedRefs, key = { it }) { ref ->
                        EditableDraftThumbnail(
                            ref = ref,
                            modifier = Modifier.size(72.dp),
                            imageUriForRef = imageUriForRef,
                            isRecognized = draftViewModel.hasVLCache(ref),
                            isPending = ref in draftState.pendingVLRefs,
                            onTogglePendingVL = draftViewModel::togglePendingVL,
                            reorderState = reorderState,
                            onMoveOrderedRef = onMoveOrderedRef,
                            onRemove = onRemovePhoto,
                            onDemote = onDemotePhoto,
                        )
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The supplement button appears only when the parent passes a callback.
                    onOpenSupplement?.let { open ->
                        TextButton(onClick = open) {
                            Text(stringResource(R.string.social_draft_preview_place_add_more))
                        }
                    }
                    // Disabled while a refinement is in progress, so a second pass cannot be
                    // started on top of it.
                    TextButton(onClick = onRefinePhotos, enabled = !isRefiningPhotos) {
                        Text(stringResource(R.string.social_draft_preview_photo_refine))
                    }
                    // Enabled only when the parent reports a photo-pool state to return to.
                    TextButton(onClick = onUndoPhotoPool, enabled = canUndoPhotoPool) {
                        Text(stringResource(R.string.social_draft_preview_photo_undo))
                    }
                    // This button reuses the add-photos dialog's title as its label.
                    onAddPhotos?.let { add ->
                        TextButton(onClick = add) { Text(stringResource(AddPhotosCopy.titleRes())) }
                    }
                    // The Box anchors the dropdown to the sort button.
                    Box {
                        // The open flag is local to this item and starts closed again whenever the
                        // item re-enters composition.
                        var sortMenu by remember { mutableStateOf(false) }
                        // Enabled only with two or more photos, since reordering a single photo
                        // changes nothing.
                        TextButton(onClick = { sortMenu = true }, enabled = orderedRefs.size > 1) {
                            Text(stringResource(DraftPreviewComponentsCopy.photoSortMenuRes()))
                        }
                        // Each menu entry closes the menu first and then calls its action.
                        DropdownMenu(expanded = sortMenu, onDismissRequest = { sortMenu = false }) {
                            // Passing true asks for ascending time order.
                            DropdownMenuItem(
                                text = { Text(stringResource(DraftPreviewComponentsCopy.photoSortTimeAscRes())) },
                                onClick = { sortMenu = false; onSortPhotosByTime(true) },
                            )
                            // Passing false asks for descending time order.
                            DropdownMenuItem(
                                text = { Text(stringResource(DraftPreviewComponentsCopy.photoSortTimeDescRes())) },
                                onClick = { sortMenu = false; onSortPhotosByTime(false) },
                            )
                            DropdownMenuItem(
                                text = { Text(stringResource(DraftPreviewComponentsCopy.photoQualityReorderRes())) },
                                onClick = { sortMenu = false; onReorderPhotosByQuality() },
                            )
                        }
                    }
                    // The replenish button appears only when the parent passes a callback, and it
                    // is enabled only when memoirCanReplenish is true.
                    onReplenishMemoir?.let { replenish ->
                        TextButton(onClick = replenish, enabled = memoirCanReplenish) {
                            Text(stringResource(R.string.memoir_generation_replenish))
                        }
                    }
                }
                // Memoir drafts pick one of the length presets; other genres pass no callback.
                onMemoirLengthChange?.let { onChange ->
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A chip is selected when its index equals memoirLengthIndex, so a null
                        // index leaves every preset unselected. The label is the preset value's
                        // own text.
                        itemsIndexed(MemoirGenerationSpec.LENGTH_PRESETS) { index, length ->
                            FilterChip(
                                selected = index == memoirLengthIndex,
                                onClick = { onChange(index) },
                                label = { Text(length.toString()) },
                            )
                        }
                    }
                }
            }
            item {
                Text(
                    text = stringResource(SocialDraftPreviewCopy.personaLabelRes()),
                    style = MaterialTheme.typography.labelMedium,
                    color = SysaTraColors.textSecondary,
                )
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Persona ids are the lazy keys and the selection test. A tap reports the id,
                    // and the highlight moves only when the parent passes the new
                    // selectedPersonaOptionId.
                    items(personaOptions, key = { it.id }) { option ->
                        FilterChip(
                            selected = option.id == selectedPersonaOptionId,
                            onClick = { onSelectPersona(option.id) },
                            label = { Text(option.label) },
                        )
                    }
                }
            }
            item {
                Text(
                    text = stringResource(SocialDraftPreviewCopy.productLabelRes()),
                    style = MaterialTheme.typography.labelMedium,
                    color = SysaTraColors.textSecondary,
                )
                // A selected product's star marks it as the post's hero product.
                val products = selectedPersona?.products.orEmpty()
                // A null hero name is passed as an empty string. The returned item content is then
                // called per index below with the row's item scope.
                val productItem = DraftProductItemContent(
                    products, selectedProductNames, heroProductName.orEmpty(), onToggleProduct, onToggleHero,
                )
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Items are addressed by index into products, with no stable key.
                    items(products.size) { index -> productItem(this, index) }
                }
                // Disabled while recognition runs, so only one scan is started at a time.
                TextButton(onClick = onRunProductRecognition, enabled = !isRecognizingProducts) {
                    Text(stringResource(SocialDraftPreviewCopy.productScanRes()))
                }
                // The shop-card editor entry appears only when the parent passes a callback.
                onEditShopCard?.let { edit ->
                    TextButton(onClick = edit) { Text(stringResource(ShopCardEditorCopy.titleRes())) }
                }
            }
            // Key facts the template asks for (e.g. a Dianping shop's name and prices), all optional.
            if (keyFactFields.isNotEmpty()) item {
                Text(
                    text = stringResource(KeyFactCopy.sectionTitleRes()),
                    style = MaterialTheme.typography.labelMedium,
                    color = SysaTraColors.textSecondary,
                )
                // There is one single-line field per spec. A field with no entry in keyFactValues
                // shows empty, and its label and placeholder are looked up by the field id. Every
                // keystroke reports the field id and the full new text.
                keyFactFields.forEach { field ->
                    OutlinedTextField(
                        value = keyFactValues[field.id].orEmpty(),
                        onValueChange = { onKeyFactChange(field.id, it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(KeyFactCopy.labelRes(field.id))) },
                        placeholder = { Text(stringResource(KeyFactCopy.placeholderRes(field.id))) },
                        singleLine = true,
                    )
                }
            }
            item {
                Text(
                    text = stringResource(R.string.social_draft_preview_place_section),
                    style = MaterialTheme.typography.labelMedium,
                    color = SysaTraColors.textSecondary,
                )
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Place ids are the lazy keys. The chip's selected look marks the primary
                    // place, not a selection.
                    items(placeSectionItems, key = { it.id }) { place ->
                        FilterChip(
                            selected = place.isPrimary,
                            onClick = { onRemovePlace(place.id) },
                            // Tapping a place chip removes that place from the draft.
                            label = { Text("${place.name} ×") },
                        )
                    }
                }
                TextButton(onClick = onAddPlace) {
                    Text(stringResource(R.string.social_draft_preview_place_add))
                }
                // Reports the new switch value to the parent. The switch moves only when the
                // parent passes the new useMultiPlace back.
                SwitchRow(
                    label = stringResource(R.string.social_draft_preview_place_multi_toggle),
                    checked = useMultiPlace,
                    onCheckedChange = onUseMultiPlaceChange,
                )
                // Free-text shop name, controlled entirely by the parent's restaurantShopName.
                OutlinedTextField(
                    value = restaurantShopName,
                    onValueChange = onRestaurantShopNameChange,
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(stringResource(R.string.social_draft_preview_place_shop_name_placeholder)) },
                    singleLine = true,
                )
                // The weather summary below is shown whenever one is available, whether or not
                // this switch is on.
                SwitchRow(
                    label = stringResource(R.string.social_draft_preview_weather_toggle),
                    checked = useWeatherInCopy,
                    onCheckedChange = onUseWeatherInCopyChange,
                )
                weatherSummary?.let { summary ->
                    Text(summary, style = MaterialTheme.typography.bodySmall, color = SysaTraColors.textSecondary)
                }
            }
            // The style-learning prompt is added only while the parent asks for it, and its import
            // and dismiss actions go back through callbacks.
            if (showStyleLearningPrompt) {
                item {
                    SocialStyleLearningDraftPrompt(
                        status = styleLearningStatus,
                        onImport = onOpenStyleLearning,
                        onDismiss = onDismissStyleLearningPrompt,
                    )
                }
            }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The caption options the next generation uses: length, enhancement, angle, voice, fun level,
                    // and the archetype and detail over the persona's.
                    SocialCaptionGenerationControlsSection(
                        platform = draftState.platform,
                        options = draftState.generationOptions,
                        onTargetBodyLengthSelected = rememberSocialTargetBodyLengthSetter(draftViewModel),
                        onCaptionEnhancementChanged = rememberSocialCaptionEnhancementSetter(draftViewModel),
                        onAngleSelected = rememberSocialCaptionAngleSetter(draftViewModel),
                        onVoiceSelected = rememberSocialVoicePresetSetter(draftViewModel),
                        onFunLevelSelected = rememberSocialFunLevelSetter(draftViewModel),
                        recommendedTargetBodyLength = draftState.recommendedBodyLength,
                        personaArchetype = draftState.personaArchetype,
                        personaDetail = draftState.personaDetailLevel,
                        effectiveArchetype = draftState.effectiveArchetype,
                        effectiveDetail = draftState.effectiveDetailLevel,
                        onArchetypeSelected = rememberSocialArchetypeOverrideSetter(draftViewModel),
                        onDetailSelected = rememberSocialDetailLevelOverrideSetter(draftViewModel),
                    )
                    // Bound to the view model's topic, so each keystroke goes through setTopic and
                    // the field shows whatever the state then holds.
                    OutlinedTextField(
                        value = draftState.topic,
                        onValueChange = draftViewModel::setTopic,
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(SocialDraftPreviewCopy.topicLabelRes())) },
                        placeholder = { Text(stringResource(SocialDraftPreviewCopy.topicPlaceholderRes())) },
                        singleLine = true,
                    )
                    // Disabled during a generation and when there are no photos. By default
                    // onGenerate calls generateVariants on the view model.
                    SysaTraPrimaryButton(
                        onClick = onGenerate,
                        enabled = !draftState.isGenerating && orderedRefs.isNotEmpty(),
                    ) {
                        // The title is derived from Resources, the view model and the current
                        // state, so it can change as the draft state changes.
                        Text(generateButtonTitle(resources, draftViewModel, draftState))
                    }
                    // Shows the current batch of candidates. Picking one hands it to
                    // applyCandidate, which fills the caption fields below through state.
                    SocialCaptionCandidateCarousel(
                        candidates = draftState.currentBatch,
                        platform = draftState.platform,
                        topic = draftState.topic,
                        onPick = draftViewModel::applyCandidate,
                    )
                    // The v2 pick lists render only while the state holds an active v2 pack.
                    draftState.activeV2Pack?.let { pack -> CaptionV2Picks(draftViewModel, draftState, pack) }
                    // Directions the next generation refines the captions in.
                    if (draftState.hasPickerCandidates) {
                        Text(
                            text = stringResource(SocialCaptionPickerCopy.refineDirectionsTitleRes()),
                            style = MaterialTheme.typography.labelMedium,
                            color = SysaTraColors.textSecondary,
                        )
                        // These are the draft-wide refine directions, and they can't be changed
                        // while a generation is running.
                        SocialCaptionRefineDirectionRow(
                            directions = draftState.generationOptions.refineDirections,
                            onToggle = draftViewModel::toggleRefineDirection,
                            isInteractionEnabled = !draftState.isGenerating,
                        )
                    }
                    // The title field is single-line; the body field below shows at least four
                    // lines. Each field writes straight to the view model on every change.
                    OutlinedTextField(
                        value = draftState.titleText,
                        onValueChange = draftViewModel::setTitle,
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(SocialDraftPreviewCopy.titleXhsRes())) },
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = draftState.captionBody,
                        onValueChange = draftViewModel::setBody,
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text(stringResource(SocialDraftPreviewCopy.bodyPlaceholderRes())) },
                        minLines = 4,
                    )
                    OutlinedTextField(
                        value = draftState.hashtagsText,
                        onValueChange = draftViewModel::setHashtagsText,
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text(stringResource(SocialDraftPreviewCopy.hashtagAppendHintRes())) },
                    )
                    // The caption as it would go out, copied in parts.
                    Row {
                        // Each copy button passes the whole delivery caption built at tap time,
                        // and the callback takes the part it needs.
                        TextButton(onClick = { onCopyTitle(draftViewModel.deliverCaption()) }) {
                            Text(stringResource(R.string.social_draft_preview_copy_title))
                        }
                        TextButton(onClick = { onCopyBody(draftViewModel.deliverCaption()) }) {
                            Text(stringResource(R.string.social_draft_preview_copy_body))
                        }
                        TextButton(onClick = { onCopyHashtags(draftViewModel.deliverCaption()) }) {
                            Text(stringResource(R.string.social_draft_preview_copy_hashtags))
                        }
                    }
                }
            }
        }
    }
}

/**
 * The generated batches, and the shown batch's titles, bodies and hashtags: one title and one body are
 * picked (a pick tapped again is dropped), hashtags each on or off; the picks fill the caption fields.
 * The picked body can be anchored for the next generation's refine.
 */
@Composable
private fun CaptionV2Picks(draftViewModel: SocialDraftViewModel, state: SocialDraftUiState, pack: CaptionV2GenerationPack) {
    // Every selection query and tap below passes this batch index, so picks are tracked per batch.
    val batch = state.activeV2BatchIndex
    val selection = state.v2CompositeSelection
    // The batch switcher appears only with more than one batch. Its chips are labelled from 1,
    // while selectV2Batch gets the zero-based index.
    if (state.v2Batches.size > 1) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(state.v2Batches.size) { index ->
                FilterChip(
                    selected = index == batch,
                    onClick = { draftViewModel.selectV2Batch(index) },
                    label = { Text("${index + 1}") },
                )
            }
        }
    }
    if (pack.titles.isNotEmpty()) {
        PickSectionTitle(SocialCaptionPickerCopy.titleSectionRes())
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A title chip's selected state and its tap both use the shown batch and the title's
            // index in the pack.
            itemsIndexed(pack.titles) { index, title ->
                FilterChip(
                    selected = selection.isTitleSelected(batch, index),
                    onClick = { draftViewModel.tapTitleCard(batch, index) },
                    label = { Text(title) },
                )
            }
        }
    }
    if (pack.bodies.isNotEmpty()) {
        PickSectionTitle(SocialCaptionPickerCopy.bodySectionRes())
        // Bodies are laid out as full-width chips rather than a lazy row. Each is cut to
        // LIST_BODY_LINE_LIMIT lines, and the selected check also takes the selected quote id into
        // account.
        pack.bodies.forEachIndexed { index, body ->
            FilterChip(
                selected = selection.isBodySelected(batch, index, state.selectedQuoteId),
                onClick = { draftViewModel.tapBodyCard(batch, index) },
                label = { Text(body.text, maxLines = SocialCaptionPickerSpec.LIST_BODY_LINE_LIMIT) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The picked body can be refined on its own: the next generation rewrites it in the chosen directions.
        val anchored = state.generationOptions.anchoredRefine
        // Only the first selected body in the shown batch gets the refine-this chip, and with no
        // body selected it is absent. The chip is selected when the anchor's body id equals this
        // body's id, and a tap passes both id and text.
        pack.bodies.filterIndexed { index, _ -> selection.isBodySelected(batch, index, state.selectedQuoteId) }.firstOrNull()?.let { body ->
            FilterChip(
                selected = anchored?.bodyID == body.id,
                onClick = { draftViewModel.toggleAnchoredRefine(body.id, body.text) },
                label = { Text(stringResource(SocialCaptionPickerCopy.refineThisItemRes())) },
            )
        }
        // The anchored direction row shows whenever an anchor exists, whichever batch is on
        // screen. Its chips are disabled during a generation.
        if (anchored != null) {
            PickSectionTitle(SocialCaptionPickerCopy.refineAnchoredTitleRes())
            SocialCaptionRefineDirectionRow(
                directions = anchored.directions,
                onToggle = draftViewModel::toggleAnchoredRefineDirection,
                isInteractionEnabled = !state.isGenerating,
            )
        }
    }
    if (pack.hashtags.isNotEmpty()) {
        PickSectionTitle(SocialCaptionPickerCopy.hashtagSectionRes())
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Hashtags are matched by text, so two identical tags in the pack show and toggle
            // together.
            items(pack.hashtags) { tag ->
                FilterChip(
                    selected = tag in selection.selectedHashtagTexts,
                    onClick = { draftViewModel.toggleHashtag(tag) },
                    label = { Text(tag) },
                )
            }
        }
    }
}

/**
 * Draws a section label from a string resource, styled like the other section labels on this
 * screen.
 */
@Composable
private fun PickSectionTitle(res: Int) {
    Text(text = stringResource(res), style = MaterialTheme.typography.labelMedium, color = SysaTraColors.textSecondary)
}

/**
 * Draws a full-width row with the label on the left and the switch on the right. The switch is
 * fully controlled: it shows checked and only reports changes.
 */
@Composable
private fun SwitchRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(label, color = SysaTraColors.textPrimary)
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
