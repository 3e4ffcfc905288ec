/*
 * Draws the caption-generation panel of the social publish flow and derives the generate-button
 * label. The panel holds option pickers, a refine-direction chip row, a swipeable carousel of
 * generated candidates, and a preview of the chosen caption. Every picker shows only the value
 * passed in and reports taps through callbacks, so the caller owns the selection state. Only
 * purely visual state stays local: whether the advanced section is open, and which carousel cards
 * are expanded. The carousel and its cards parse each candidate with the same arguments, so the
 * expand check agrees with the collapsed card's 3-line body cap and 24-character title cut.
 */
package com.sysatra.feature.socialpublish.ui

import android.content.res.Resources
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.domain.PublishContextCopy
import com.sysatra.feature.socialpublish.domain.SocialCaptionAngle
import com.sysatra.feature.socialpublish.domain.SocialCaptionArchetype
import com.sysatra.feature.socialpublish.domain.SocialCaptionDetailLevel
import com.sysatra.feature.socialpublish.domain.SocialCaptionFunLevel
import com.sysatra.feature.socialpublish.domain.SocialCaptionGenerationOptions
import com.sysatra.feature.socialpublish.domain.SocialCaptionGenerationSpec
import com.sysatra.feature.socialpublish.domain.SocialCaptionRefineDirection
import com.sysatra.feature.socialpublish.domain.SocialCaptionTargetBodyLength
import com.sysatra.feature.socialpublish.domain.SocialCaptionVariantKind
import com.sysatra.feature.socialpublish.domain.SocialPlatform
import com.sysatra.feature.socialpublish.domain.SocialVoicePreset
import com.sysatra.feature.socialpublish.service.SocialCaptionTextParser

/**
 * Stacks the body-length chips, the enhancement switch and the collapsible advanced section,
 * passing the persona and effective writing values straight through. The archetype and detail rows
 * only appear when their callbacks are non-null, and both default to null.
 */
@Composable
fun SocialCaptionGenerationControlsSection(
    platform: SocialPlatform,
    options: SocialCaptionGenerationOptions,
    onTargetBodyLengthSelected: (SocialCaptionTargetBodyLength) -> Unit,
    onCaptionEnhancementChanged: (Boolean) -> Unit,
    onAngleSelected: (SocialCaptionAngle) -> Unit,
    onVoiceSelected: (SocialVoicePreset) -> Unit,
    onFunLevelSelected: (SocialCaptionFunLevel) -> Unit,
    recommendedTargetBodyLength: SocialCaptionTargetBodyLength? = null,
    personaArchetype: SocialCaptionArchetype = SocialCaptionArchetype.NATURAL_POST,
    personaDetail: SocialCaptionDetailLevel = SocialCaptionDetailLevel.LIGHT,
    effectiveArchetype: SocialCaptionArchetype = personaArchetype,
    effectiveDetail: SocialCaptionDetailLevel = personaDetail,
    onArchetypeSelected: ((SocialCaptionArchetype) -> Unit)? = null,
    onDetailSelected: ((SocialCaptionDetailLevel) -> Unit)? = null
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        CaptionOptionSection(title = stringResource(SocialCaptionGenerationCopy.targetBodyLengthSectionRes())) {
            // The length choices depend on the platform, and the highlighted chip is found by
            // equality with options.targetBodyLength. When recommendedTargetBodyLength is null, no
            // item equals it, so no chip gets the recommended suffix.
            SocialCaptionChipRow(
                items = SocialCaptionTargetBodyLength.options(platform),
                selected = options.targetBodyLength,
                label = { item ->
                    var label = item.displayLabel(LocalContext.current.resources)
                    if (item == recommendedTargetBodyLength) {
                        // The suffix is added to the localized label of only the one recommended
                        // length, so that chip reads as its usual name plus the suffix.
                        label += stringResource(SocialCaptionGenerationCopy.recommendedSuffixRes())
                    }
                    label
                },
                onSelected = onTargetBodyLengthSelected
            )
        }
        CaptionOptionSection(title = stringResource(SocialCaptionGenerationCopy.captionEnhancementTitleRes())) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(SocialCaptionGenerationCopy.captionEnhancementSubtitleRes()),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                    color = SysaTraColors.textSecondary
                )
                // The switch holds no state of its own; it stays at options.captionEnhancement
                // until the caller passes new options after the callback.
                Switch(
                    checked = options.captionEnhancement,
                    onCheckedChange = onCaptionEnhancementChanged
                )
            }
        }
        // Angle, voice and fun level share the section with the optional archetype and detail
        // pickers, so all of them are hidden until the user expands it.
        SocialCaptionAdvancedOptionsSection(
            options = options,
            onAngleSelected = onAngleSelected,
            onVoiceSelected = onVoiceSelected,
            onFunLevelSelected = onFunLevelSelected,
            personaArchetype = personaArchetype,
            personaDetail = personaDetail,
            effectiveArchetype = effectiveArchetype,
            effectiveDetail = effectiveDetail,
            onArchetypeSelected = onArchetypeSelected,
            onDetailSelected = onDetailSelected
        )
    }
}

/**
 * The header row toggles a local expanded flag, and AnimatedVisibility then shows or hides the
 * pickers. The selection always comes from options or the effective values, and the persona suffix
 * marks the persona's own choice. When the user overrides the persona, one chip is therefore
 * selected while a different chip carries the suffix.
 */
@Composable
fun SocialCaptionAdvancedOptionsSection(
    options: SocialCaptionGenerationOptions,
    onAngleSelected: (SocialCaptionAngle) -> Unit,
    onVoiceSelected: (SocialVoicePreset) -> Unit,
    onFunLevelSelected: (SocialCaptionFunLevel) -> Unit,
    personaArchetype: SocialCaptionArchetype = SocialCaptionArchetype.NATURAL_POST,
    personaDetail: SocialCaptionDetailLevel = SocialCaptionDetailLevel.LIGHT,
    effectiveArchetype: SocialCaptionArchetype = personaArchetype,
    effectiveDetail: SocialCaptionDetailLevel = personaDetail,
    onArchetypeSelected: ((SocialCaptionArchetype) -> Unit)? = null,
    onDetailSelected: ((SocialCaptionDetailLevel) -> Unit)? = null
) {
    // Uses plain remember, so the section starts collapsed each time it enters composition and is
    // not saved across configuration changes.
    var expanded by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The whole row is the tap target, not just the arrow, and padding comes after clickable
        // so the padded area also responds.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded = !expanded }
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(SocialCaptionGenerationCopy.advancedOptionsRes()),
                style = MaterialTheme.typography.labelMedium,
                color = SysaTraColors.textSecondary,
                fontWeight = FontWeight.SemiBold
            )
            // Down when open and right when closed. The auto-mirrored arrow flips in right-to-left
            // layouts. contentDescription is null, so the text label alone describes the row.
            Icon(
                imageVector = if (expanded) {
                    Icons.Default.KeyboardArrowDown
                } else {
                    Icons.AutoMirrored.Filled.KeyboardArrowRight
                },
                contentDescription = null,
                tint = SysaTraColors.textSecondary
            )
        }
        AnimatedVisibility(visible = expanded) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Archetypes are listed from all enum entries, not per platform. Passing a null
                // callback hides the row entirely instead of showing inert chips.
                if (onArchetypeSelected != null) {
                    CaptionOptionSection(title = stringResource(SocialCaptionGenerationCopy.archetypeSectionRes())) {
                        SocialCaptionChipRow(
                            items = SocialCaptionArchetype.entries,
                            selected = effectiveArchetype,
                            label = { archetype ->
                                var label = stringResource(PublishContextCopy.archetypeRes(archetype))
                                if (archetype == personaArchetype) {
                                    // Compares with personaArchetype, not effectiveArchetype. By
                                    // default the two are equal, and then the selected chip and
                                    // the suffixed chip are the same.
                                    label += stringResource(SocialCaptionGenerationCopy.personaSuffixRes())
                                }
                                label
                            },
                            onSelected = onArchetypeSelected
                        )
                    }
                }
                if (onDetailSelected != null) {
                    CaptionOptionSection(title = stringResource(SocialCaptionGenerationCopy.detailSectionRes())) {
                        SocialCaptionChipRow(
                            items = SocialCaptionDetailLevel.entries,
                            selected = effectiveDetail,
                            label = { level ->
                                var label = stringResource(PublishContextCopy.detailLevelRes(level))
                                if (level == personaDetail) {
                                    label += stringResource(SocialCaptionGenerationCopy.personaSuffixRes())
                                }
                                label
                            },
                            onSelected = onDetailSelected
                        )
                    }
                }
                // The override footer follows whichever of the two persona rows is shown, and is
                // hidden only when both callbacks are null.
                if (onArchetypeSelected != null || onDetailSelected != null) {
                    Text(
                        text = stringResource(SocialCaptionGenerationCopy.writingOverrideFooterRes()),
                        style = MaterialTheme.typography.bodySmall,
                        color = SysaTraColors.textSecondary
                    )
                }
                // Angle and voice show every enum entry, with labels looked up through
                // SocialCaptionUILabels by value.
                CaptionOptionSection(title = stringResource(SocialCaptionGenerationCopy.angleSectionRes())) {
                    SocialCaptionChipRow(
                        items = SocialCaptionAngle.entries,
                        selected = options.angle,
                        label = { angle -> stringResource(SocialCaptionUILabels.angleRes(angle)) },
                        onSelected = onAngleSelected
                    )
                }
                CaptionOptionSection(title = stringResource(SocialCaptionGenerationCopy.voiceSectionRes())) {
                    SocialCaptionChipRow(
                        items = SocialVoicePreset.entries,
                        selected = options.voicePreset,
                        label = { preset -> stringResource(SocialCaptionUILabels.voiceRes(preset)) },
                        onSelected = onVoiceSelected
                    )
                }
                // Uses a segmented control instead of chips, so the three fun levels fill the
                // width in a fixed order.
                CaptionOptionSection(title = stringResource(SocialCaptionGenerationCopy.funSectionRes())) {
                    FunLevelPicker(
                        selected = options.funLevel,
                        onSelected = onFunLevelSelected
                    )
                }
            }
        }
    }
}

/**
 * Gives each option group the same header style and 6 dp gap above its content slot.
 */
@Composable
private fun CaptionOptionSection(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            text = title,
            style = MaterialTheme.typography.labelMedium,
            color = SysaTraColors.textSecondary,
            fontWeight = FontWeight.SemiBold
        )
        content()
    }
}

/**
 * Single-select chip row shared by all the option pickers. A chip is selected when its item equals
 * selected, so one value matches at most one chip unless items holds duplicates. label is
 * composable so callers can call stringResource inside it.
 */
@Composable
private fun <T> SocialCaptionChipRow(
    items: List<T>,
    selected: T,
    label: @Composable (T) -> String,
    onSelected: (T) -> Unit
) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Tapping the chip that is already selected still calls onSelected with the same value;
        // the row never clears a selection.
        items(items) { item ->
            FilterChip(
                selected = item == selected,
                onClick = { onSelected(item) },
                label = { Text(label(item)) }
            )
        }
    }
}

/**
 * Multi-select counterpart of the chip row. A chip is on when its direction is in the list, and
 * tapping calls onToggle so the caller adds or removes it. isInteractionEnabled disables every
 * chip at once.
 */
@Composable
fun SocialCaptionRefineDirectionRow(
    directions: List<SocialCaptionRefineDirection>,
    onToggle: (SocialCaptionRefineDirection) -> Unit,
    isInteractionEnabled: Boolean = true
) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Every direction is always listed, whatever is in directions. The label is the raw enum
        // name and is not localized.
        items(SocialCaptionRefineDirection.entries) { direction ->
            FilterChip(
                selected = directions.contains(direction),
                onClick = { onToggle(direction) },
                enabled = isInteractionEnabled,
                label = { Text(direction.name) }
            )
        }
    }
}

/**
 * Three-way segmented control. Each segment takes an equal third of the width through weight(1f).
 * The selected segment gets the surface fill, and the others are transparent so the tinted track
 * shows through.
 */
@Composable
private fun FunLevelPicker(
    selected: SocialCaptionFunLevel,
    onSelected: (SocialCaptionFunLevel) -> Unit
) {
    // The list order sets the left-to-right order of segments, and each level is paired with its
    // label resource.
    val levels = listOf(
        SocialCaptionFunLevel.STABLE to SocialCaptionGenerationCopy.funStableRes(),
        SocialCaptionFunLevel.BALANCED to SocialCaptionGenerationCopy.funBalancedRes(),
        SocialCaptionFunLevel.PLAYFUL to SocialCaptionGenerationCopy.funPlayfulRes()
    )
    // The 2 dp padding and 2 dp spacing leave a thin track border around and between segments. The
    // outer 8 dp corner encloses the inner 6 dp ones.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(32.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(SysaTraColors.border.copy(alpha = 0.35f))
            .padding(2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top
    ) {
        levels.forEach { (level, labelRes) ->
            val isSelected = selected == level
            // fillMaxHeight keeps each segment at the row's fixed 32 dp even though the row aligns
            // to Top.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(6.dp))
                    .background(
                        if (isSelected) SysaTraColors.surface else SysaTraColors.background.copy(alpha = 0f)
                    )
                    .clickable { onSelected(level) },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = stringResource(labelRes),
                    style = MaterialTheme.typography.bodySmall,
                    color = if (isSelected) SysaTraColors.textPrimary else SysaTraColors.textSecondary
                )
            }
        }
    }
}

/**
 * Shows one card per candidate in a horizontal pager, plus a page counter when there are several.
 * Expanded cards are tracked by an id built from the variant id and its body hash, not by page
 * index. The pager's height follows the page being viewed.
 */
@Composable
fun SocialCaptionCandidateCarousel(
    candidates: List<DraftCaptionCandidate>,
    platform: SocialPlatform,
    topic: String,
    onPick: (DraftCaptionCandidate) -> Unit
) {
    // Returns before any state is remembered, so an empty list shows nothing. It also means
    // lastIndex below is never -1.
    if (candidates.isEmpty()) return
    // pageCount is read through a lambda, so the pager sees the current list size on each
    // recomposition.
    val pagerState = rememberPagerState(pageCount = { candidates.size })
    // The key concatenates id with the body's hash code. A regenerated variant with the same id
    // but a new body therefore gets a new key.
    val pageKeys = candidates.map { it.variant.id + it.variant.body.hashCode() }
    // Keyed on pageKeys, so any change to the candidates, their order or a body starts a fresh
    // empty set. Every card then collapses.
    val expandedPageIds = remember(pageKeys) { mutableStateOf(emptySet<String>()) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The batch counter and swipe hint only make sense with more than one page, so a single
        // candidate shows just its card.
        if (candidates.size > 1) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    Text(
                        text = stringResource(SocialCaptionGenerationCopy.currentBatchRes()),
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.SemiBold
                    )
                    // currentPage is 0-based, so the second of three pages reads "2 / 3".
                    Text(
                        text = "${pagerState.currentPage + 1} / ${candidates.size}",
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                Text(
                    text = stringResource(SocialCaptionGenerationCopy.swipeHintRes()),
                    style = MaterialTheme.typography.bodySmall,
                    color = SysaTraColors.textSecondary
                )
            }
        }
        // Keeps the index inside the list when the pager's current page is past the end. For
        // example, if the list shrinks from 3 to 2 while page 2 is showing, index 1 is used.
        val activePage = pagerState.currentPage.coerceAtMost(candidates.lastIndex)
        val activeItemId = candidates[activePage].variant.id + candidates[activePage].variant.body.hashCode()
        // The pager is 380 dp only when the active card both can expand and is expanded; otherwise
        // it is 240. Other pages share this height while swiping.
        val pageHeight = if (captionPreviewNeedsExpand(candidates[activePage], platform, topic) &&
            activeItemId in expandedPageIds.value
        ) {
            380
        } else {
            240
        }
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxWidth()
                .height(pageHeight.dp)
        ) { page ->
            val item = candidates[page]
            // Must build the id the same way as pageKeys and activeItemId. Otherwise the expanded
            // check, the toggle and the height decision would disagree.
            val itemId = item.variant.id + item.variant.body.hashCode()
            val expanded = itemId in expandedPageIds.value
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                SocialCaptionPickerCard(
                    item = item,
                    platform = platform,
                    topic = topic,
                    expanded = expanded,
                    canExpand = captionPreviewNeedsExpand(item, platform, topic),
                    onToggleExpand = {
                        expandedPageIds.value = if (itemId in expandedPageIds.value) {
                            // A new set is assigned rather than mutated, so the change to the
                            // state value triggers recomposition.
                            expandedPageIds.value - itemId
                        } else {
                            expandedPageIds.value + itemId
                        }
                    },
                    onPick = { onPick(item) }
                )
            }
        }
    }
}

/**
 * Parses the raw variant into title, body and hashtags, then checks the body's publishable length
 * against the platform's minimum for this variant kind. When collapsed, the card cuts the title
 * and caps the body at 3 lines. Tapping the button hands the candidate back through onPick.
 */
@Composable
private fun SocialCaptionPickerCard(
    item: DraftCaptionCandidate,
    platform: SocialPlatform,
    topic: String,
    expanded: Boolean,
    canExpand: Boolean,
    onToggleExpand: () -> Unit,
    onPick: () -> Unit
) {
    // Maps the variant id to a variant kind by its wireValue. An id that matches no entry falls
    // back to HEARTFELT, which then drives the parser and the minimum length.
    val variantKind = SocialCaptionVariantKind.entries.firstOrNull { it.wireValue == item.variant.id }
        ?: SocialCaptionVariantKind.HEARTFELT
    // Flagged terms default to an empty list when absent. The arguments must stay identical to
    // those in captionPreviewNeedsExpand for the expand check to describe this card.
    val parsed = SocialCaptionTextParser.parseCaptionForDraft(
        platform,
        item.variant.body,
        item.variant.flaggedTerms ?: emptyList(),
        topic,
        variantKind,
        item.optionsSnapshot
    )
    // Both the count and the threshold come from SocialCaptionGenerationSpec on the parsed body,
    // not the raw text. The shown count can therefore differ from the raw string's length.
    val minBodyLength = SocialCaptionGenerationSpec.minPublishableChars(platform, variantKind)
    val bodyLength = SocialCaptionGenerationSpec.publishableCharacterCount(platform, parsed.body)
    // Strictly below triggers the warning, so a body exactly at the minimum passes. For example, a
    // minimum of 50 with a count of 42 shows the hint.
    val isBelowPublishThreshold = bodyLength < minBodyLength
    val resources = LocalContext.current.resources
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 2.dp)
            .clip(RoundedCornerShape(12.dp))
            .border(
                width = 1.dp,
                color = SysaTraColors.border.copy(alpha = 0.4f),
                shape = RoundedCornerShape(12.dp)
            )
            .background(SysaTraColors.surface)
            .padding(12.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // An empty label falls back to the variant id, so the header is never blank when the
            // id is set.
            Text(
                text = item.variant.label.ifEmpty { item.variant.id },
                style = MaterialTheme.typography.labelMedium,
                color = SysaTraColors.primary,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = SocialCaptionGenerationCopy.characterCount(resources, bodyLength),
                style = MaterialTheme.typography.bodySmall,
                color = SysaTraColors.textSecondary
            )
        }
        // When collapsed, a title longer than 24 characters is cut through truncatedTitle, the
        // same rule the expand check uses.
        if (parsed.title.isNotEmpty()) {
            Text(
                text = if (expanded) parsed.title else truncatedTitle(parsed.title),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold
            )
        }
        // The 3-line cap with an ellipsis matches the line threshold in captionPreviewNeedsExpand.
        // When expanded, the text is unlimited but still clipped by the pager's height.
        Text(
            text = parsed.body,
            style = MaterialTheme.typography.bodySmall,
            maxLines = if (expanded) Int.MAX_VALUE else 3,
            overflow = if (expanded) TextOverflow.Clip else TextOverflow.Ellipsis
        )
        if (parsed.hashtags.isNotEmpty()) {
            Text(
                text = parsed.hashtags.joinToString(" "),
                style = MaterialTheme.typography.bodySmall,
                color = SysaTraColors.textSecondary
            )
        }
        // The card only warns here; onPick is still offered for a short caption.
        if (isBelowPublishThreshold) {
            Text(
                text = stringResource(SocialCaptionGenerationCopy.shortCaptionHintRes()),
                style = MaterialTheme.typography.bodySmall,
                color = SysaTraColors.warning
            )
        }
        // The toggle appears only when the collapsed view hides something, and its label flips
        // between expand and collapse.
        if (canExpand) {
            Text(
                text = stringResource(
                    if (expanded) SocialCaptionGenerationCopy.collapseRes()
                    else SocialCaptionGenerationCopy.expandRes()
                ),
                modifier = Modifier.clickable(onClick = onToggleExpand),
                style = MaterialTheme.typography.bodySmall,
                color = SysaTraColors.primary,
                fontWeight = FontWeight.Medium
            )
        }
        // Height 44 is passed to SysaTraPrimaryButton as a plain Int.
        SysaTraPrimaryButton(onClick = onPick, height = 44) {
            Text(stringResource(SocialCaptionGenerationCopy.useRes()))
        }
    }
}

/**
 * Read-only card for the caption now chosen. The title is shown whenever it is non-empty, and the
 * body only when something remains after trimming.
 */
@Composable
fun SocialCaptionSelectedPreview(
    title: String,
    bodyText: String
) {
    // Trimming means a body of only whitespace or newlines hides the body text entirely, and
    // leading or trailing blank lines are not shown.
    val bodyTrimmed = bodyText.trim()
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(SysaTraColors.surface.copy(alpha = 0.6f))
            .padding(12.dp)
    ) {
        Text(
            text = stringResource(SocialCaptionGenerationCopy.currentCaptionRes()),
            style = MaterialTheme.typography.labelMedium,
            color = SysaTraColors.textSecondary,
            fontWeight = FontWeight.SemiBold
        )
        // The title is not trimmed, so a title of only spaces still gets its row.
        if (title.isNotEmpty()) {
            Text(
                text = title,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold
            )
        }
        if (bodyTrimmed.isNotEmpty()) {
            Text(
                text = bodyTrimmed,
                style = MaterialTheme.typography.bodySmall,
                color = SysaTraColors.textSecondary
            )
        }
    }
}

/**
 * Reads totalPoints from the view model's current credit estimate, so the cost shown on the button
 * follows whatever options the estimate reflects.
 */
fun estimatedGenerationCostPoints(viewModel: SocialDraftViewModel): Int {
    return viewModel.currentCreditEstimate().totalPoints
}

/**
 * Chooses the button text by checking the branches in order, and the first match wins. The points
 * are computed even when the generating branch ignores them.
 */
internal fun generateButtonTitle(res: Resources, viewModel: SocialDraftViewModel, state: SocialDraftUiState): String {
    val points = estimatedGenerationCostPoints(viewModel)
    return when {
        // Generating takes priority, so an older error or existing batches never change the label
        // mid-run.
        state.isGenerating ->
            res.getString(R.string.social_caption_picker_generating)
        // The retry label needs both a recorded error and no v2 batches. If an error exists but
        // batches are present, the "again" label is used instead.
        state.lastGenerationErrorRes != null && state.v2Batches.isEmpty() ->
            res.getString(R.string.social_caption_picker_generate_retry, points)
        // The first-run cost label appears only when both v2Batches and currentBatch are empty and
        // no error is pending.
        state.v2Batches.isEmpty() && state.currentBatch.isEmpty() ->
            res.getString(R.string.social_caption_picker_generate_cost, points)
        else ->
            res.getString(R.string.social_caption_picker_generate_again, points)
    }
}

/**
 * Titles of up to 24 characters are returned unchanged. Longer ones keep their first 24 characters
 * plus an ellipsis, so a 30-character title becomes 25 characters.
 */
private fun truncatedTitle(title: String): String {
    if (title.length <= 24) return title
    return title.take(24) + "…"
}

/**
 * This parses the caption the same way SocialCaptionPickerCard does and decides whether the
 * collapsed card is hiding anything. It returns true for more than 3 body lines, more
 * than 120 body characters, or a title longer than 24 characters.
 */
private fun captionPreviewNeedsExpand(item: DraftCaptionCandidate, platform: SocialPlatform, topic: String): Boolean {
    // Falls back to HEARTFELT just as the card does, so an unknown id is parsed the same way in
    // both places.
    val variantKind = SocialCaptionVariantKind.entries.firstOrNull { it.wireValue == item.variant.id }
        ?: SocialCaptionVariantKind.HEARTFELT
    val parsed = SocialCaptionTextParser.parseCaptionForDraft(
        platform,
        item.variant.body,
        item.variant.flaggedTerms ?: emptyList(),
        topic,
        variantKind,
        item.optionsSnapshot
    )
    // Blank lines are counted too, since the collapsed card's line cap includes blank spacer lines.
    val bodyLineCount = parsed.body.lines().size
    if (bodyLineCount > 3) return true
    // This checks raw character length, not publishable length. A 121-character single-line body
    // needs the toggle even if it might fit in 3 lines.
    if (parsed.body.length > 120) return true
    // Compares against the truncated form instead of checking the length, so it stays in step with
    // the card's 24-character cut.
    if (parsed.title.isNotEmpty() && truncatedTitle(parsed.title) != parsed.title) return true
    return false
}
