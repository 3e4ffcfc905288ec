/*
 * Renders the pieces of a confirmation screen for an AI-built album: an editable title field, a
 * card that shows the parsed rule summaries or the raw description, a card that reports how many
 * photos the album would take in, a scrolling thumbnail strip and a privacy chip. None of these
 * composables holds state of its own. The caller owns the title, the counts, the estimating flag
 * and the preview list, and passes them in on each recomposition. AlbumAIConfirmOutcomeCard hands
 * the per-mode text to OutcomeBody and the thumbnails to AlbumAIConfirmPreviewStrip.
 * AlbumAIConfirmConditionsCard sends every tap to its one onEditDescription callback.
 */
package com.sysatra.feature.albums

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.sysatra.core.design.theme.SysaTraColors

/**
 * The field is controlled. The caller must store what onTitleChange receives and pass it back as
 * title, or typed text will not appear. With enabled false the field is shown but cannot be
 * edited.
 */
@Composable
fun AlbumAIConfirmNameField(
    title: String,
    onTitleChange: (String) -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // fillMaxWidth is chained after the caller's modifier, so the column fills the width even when
    // the caller's modifier also sets a width.
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            stringResource(AlbumAIConfirmCopy.nameLabelRes()),
            style = MaterialTheme.typography.labelMedium,
            color = SysaTraColors.textSecondary,
            fontWeight = FontWeight.SemiBold,
        )
        OutlinedTextField(
            value = title,
            onValueChange = onTitleChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            enabled = enabled,
            placeholder = { Text("Whale Sightings…") },
        )
    }
}

/**
 * The card has two layouts. If summaryLines is empty, it shows only the raw description as one
 * tappable row. Otherwise it shows one button per summary line, followed by the original
 * description if that text is not blank. The othersApplied note is added in both cases.
 */
@Composable
fun AlbumAIConfirmConditionsCard(
    summaryLines: List<AlbumRuleSummaryLine>,
    descriptionText: String,
    othersApplied: Boolean,
    onEditDescription: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = SysaTraColors.surface,
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(
                stringResource(AlbumAIConfirmCopy.conditionsSectionRes()),
                style = MaterialTheme.typography.labelMedium,
                color = SysaTraColors.textSecondary,
                fontWeight = FontWeight.SemiBold,
            )
            // An empty summary list with a blank description still draws the tappable row: an
            // empty text plus the tap-to-edit hint.
            if (summaryLines.isEmpty()) {
                TappableDescriptionRow(descriptionText, onEditDescription)
            } else {
                for (line in summaryLines) {
                    // Each summary line is its own button, but all of them call the same
                    // onEditDescription with no argument, so the caller cannot tell which line was
                    // tapped.
                    TextButton(onClick = onEditDescription) {
                        Text(
                            albumRuleSummaryText(line),
                            style = MaterialTheme.typography.bodyMedium,
                            color = SysaTraColors.textPrimary,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
                // With summaries present and a blank description, the divider, the label and the
                // description row are all left out.
                if (descriptionText.isNotBlank()) {
                    HorizontalDivider(color = SysaTraColors.border.copy(alpha = 0.4f))
                    Text(
                        stringResource(AlbumAIConfirmCopy.originalDescriptionLabelRes()),
                        style = MaterialTheme.typography.labelSmall,
                        color = SysaTraColors.textSecondary,
                    )
                    TappableDescriptionRow(descriptionText, onEditDescription)
                }
            }
            // This note does not depend on which branch above ran, so it can sit under either the
            // raw description or the summary lines.
            if (othersApplied) {
                HorizontalDivider(color = SysaTraColors.border.copy(alpha = 0.4f))
                Text(
                    stringResource(AlbumAIConfirmCopy.othersAppliedRes()),
                    style = MaterialTheme.typography.labelSmall,
                    color = SysaTraColors.textSecondary,
                )
            }
        }
    }
}

/**
 * The whole column is the button's content, so a tap on the description or on the hint calls
 * onEditDescription.
 */
@Composable
private fun TappableDescriptionRow(descriptionText: String, onEditDescription: () -> Unit) {
    TextButton(onClick = onEditDescription) {
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                descriptionText,
                style = MaterialTheme.typography.bodyMedium,
                color = SysaTraColors.textPrimary,
            )
            Text(
                stringResource(AlbumAIConfirmCopy.tapToEditRes()),
                style = MaterialTheme.typography.labelSmall,
                color = SysaTraColors.primary,
            )
        }
    }
}

/**
 * When estimating is true, a spinner replaces everything below the header: the counts, the
 * group-photo hint and the previews are not composed. When it is false, the mode's counts are
 * shown, then the optional hint, then the strip.
 */
@Composable
fun AlbumAIConfirmOutcomeCard(
    mode: AlbumAIConfirmOutcomeMode,
    personName: String?,
    previewUris: List<String>,
    estimating: Boolean,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = SysaTraColors.surface,
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // This when is used as a value and has no else branch, so a new subtype of
            // AlbumAIConfirmOutcomeMode will not compile here until this header text handles it.
            Text(
                when (mode) {
                    is AlbumAIConfirmOutcomeMode.DirectCreate ->
                        stringResource(AlbumAIConfirmCopy.outcomeSectionCreateRes())
                    is AlbumAIConfirmOutcomeMode.ReviewOnly ->
                        stringResource(AlbumAIConfirmCopy.outcomeSectionEditRes())
                },
                style = MaterialTheme.typography.labelMedium,
                color = SysaTraColors.textSecondary,
                fontWeight = FontWeight.SemiBold,
            )
            if (estimating) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    Text(
                        stringResource(AlbumAIConfirmCopy.estimatingRes()),
                        style = MaterialTheme.typography.labelMedium,
                        color = SysaTraColors.textSecondary,
                    )
                }
            } else {
                OutcomeBody(mode = mode, personName = personName)
                // The group-photo hint appears only in DirectCreate mode with a non-blank person
                // name. ReviewOnly never shows it.
                if (mode is AlbumAIConfirmOutcomeMode.DirectCreate && !personName.isNullOrBlank()) {
                    Text(
                        AlbumAIConfirmCopy.groupPhotoHint(personName),
                        style = MaterialTheme.typography.labelSmall,
                        color = SysaTraColors.textTertiary,
                    )
                }
                // The strip is removed whenever estimating turns true. Its remembered scroll
                // position is then lost and starts again at zero when it comes back.
                if (previewUris.isNotEmpty()) {
                    AlbumAIConfirmPreviewStrip(previewUris)
                }
            }
        }
    }
}

/**
 * Chooses the count text for each mode. If a person name is non-blank, the person-specific string
 * is used and the name is passed as a format argument.
 */
@Composable
private fun OutcomeBody(mode: AlbumAIConfirmOutcomeMode, personName: String?) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        when (mode) {
            is AlbumAIConfirmOutcomeMode.DirectCreate -> {
                val name = personName
                // An overflow count above zero selects the four-line layout: the direct count, the
                // cap note, the overflowing suggestions and the future hint. For example,
                // directCount 100 with overflowCount 40 shows all four lines. With overflowCount
                // 0, only the single estimate line at 218 is shown, and there is no future hint.
                if (mode.overflowCount > 0) {
                    Text(
                        if (!name.isNullOrBlank()) {
                            stringResource(AlbumAIConfirmCopy.matchDirectPersonRes(), mode.directCount, name)
                        } else {
                            stringResource(AlbumAIConfirmCopy.matchDirectRes(), mode.directCount)
                        },
                        style = MaterialTheme.typography.bodyMedium,
                        color = SysaTraColors.textPrimary,
                        fontWeight = FontWeight.Medium,
                    )
                    // The cap figure here is the literal 100, not a value read from mode. The text
                    // shows 100 whatever directCount holds.
                    Text(
                        stringResource(AlbumAIConfirmCopy.matchDirectCapRes(), 100),
                        style = MaterialTheme.typography.labelSmall,
                        color = SysaTraColors.textSecondary,
                    )
                    Text(
                        stringResource(AlbumAIConfirmCopy.matchSuggestedOverflowRes(), mode.overflowCount),
                        style = MaterialTheme.typography.bodyMedium,
                        color = SysaTraColors.textPrimary,
                    )
                    Text(
                        stringResource(AlbumAIConfirmCopy.futureHintRes()),
                        style = MaterialTheme.typography.labelSmall,
                        color = SysaTraColors.textSecondary,
                    )
                } else {
                    Text(
                        if (!name.isNullOrBlank()) {
                            stringResource(AlbumAIConfirmCopy.matchEstimatePersonRes(), mode.directCount, name)
                        } else {
                            stringResource(AlbumAIConfirmCopy.matchEstimateRes(), mode.directCount)
                        },
                        style = MaterialTheme.typography.bodyMedium,
                        color = SysaTraColors.textPrimary,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
            is AlbumAIConfirmOutcomeMode.ReviewOnly -> {
                // ReviewOnly always opens with the no-auto-enroll line and always ends with the
                // future hint. For example, pendingCount 0 with alreadyInAlbumCount 3 gives
                // no-auto-enroll, no-pending-now, already-kept with 3, then the future hint.
                Text(
                    stringResource(AlbumAIConfirmCopy.noAutoEnrollRes()),
                    style = MaterialTheme.typography.bodyMedium,
                    color = SysaTraColors.textPrimary,
                    fontWeight = FontWeight.Medium,
                )
                // The check is greater than zero, so a negative pendingCount is shown the same way
                // as zero.
                if (mode.pendingCount > 0) {
                    Text(
                        if (!personName.isNullOrBlank()) {
                            stringResource(AlbumAIConfirmCopy.pendingReviewPersonRes(), mode.pendingCount, personName)
                        } else {
                            stringResource(AlbumAIConfirmCopy.pendingReviewRes(), mode.pendingCount)
                        },
                        style = MaterialTheme.typography.bodyMedium,
                        color = SysaTraColors.textPrimary,
                    )
                } else {
                    Text(
                        stringResource(AlbumAIConfirmCopy.noPendingNowRes()),
                        style = MaterialTheme.typography.bodyMedium,
                        color = SysaTraColors.textSecondary,
                    )
                }
                // This line is left out when alreadyInAlbumCount is zero or less.
                if (mode.alreadyInAlbumCount > 0) {
                    Text(
                        stringResource(AlbumAIConfirmCopy.alreadyKeptRes(), mode.alreadyInAlbumCount),
                        style = MaterialTheme.typography.labelSmall,
                        color = SysaTraColors.textSecondary,
                    )
                }
                Text(
                    stringResource(AlbumAIConfirmCopy.futureHintRes()),
                    style = MaterialTheme.typography.labelSmall,
                    color = SysaTraColors.textSecondary,
                )
            }
        }
    }
}

/**
 * An empty list still shows the label above an empty row. The strip itself does not check for
 * emptiness; the outcome card skips it for empty lists.
 */
@Composable
fun AlbumAIConfirmPreviewStrip(previewUris: List<String>, modifier: Modifier = Modifier) {
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            stringResource(AlbumAIConfirmCopy.previewLabelRes()),
            style = MaterialTheme.typography.labelSmall,
            color = SysaTraColors.textSecondary,
        )
        // horizontalScroll lets the row grow wider than the screen, so six thumbnails can scroll
        // sideways instead of being squeezed. The scroll state lives only while the strip stays in
        // composition.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // At most six thumbnails are shown.
            for (uri in previewUris.take(6)) {
                // size with one value makes each thumbnail square. ContentScale.Crop fills that
                // square, cutting off whatever overflows, and then the 8 dp rounded clip is
                // applied. The null contentDescription marks the images as decorative for
                // accessibility.
                AsyncImage(
                    model = uri,
                    contentDescription = null,
                    modifier = Modifier
                        .size(AlbumAIConfirmLayout.previewThumbSizeDp)
                        .clip(androidx.compose.foundation.shape.RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop,
                )
            }
        }
    }
}

/**
 * RoundedCornerShape(50) rounds each corner by 50 percent of the size, which gives a pill shape.
 * The background is the accent color at 12 percent alpha.
 */
@Composable
fun AlbumAIConfirmPrivacyChip(modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(50),
        color = SysaTraColors.accent.copy(alpha = 0.12f),
    ) {
        Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon has no contentDescription, so accessibility services read only the text
            // beside it.
            Icon(
                Icons.Default.Shield,
                contentDescription = null,
                tint = SysaTraColors.accent,
                modifier = Modifier.size(14.dp),
            )
            Spacer(Modifier.width(6.dp))
            Text(
                "Only analyzed photos are uploaded",
                style = MaterialTheme.typography.labelSmall,
                color = SysaTraColors.textSecondary,
            )
        }
    }
}
