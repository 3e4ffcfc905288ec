/*
 * Shows a first-use guide that offers three destinations, either inside a modal bottom sheet or as
 * a full page. Both public entry points hand the same private body composable their callbacks and
 * differ only in container, background and padding. A tap on a choice card sends its
 * FirstUseGuideDestination through onChoose. Dismissing the sheet, the header text button or the
 * primary button all send null instead. The presentation value sets the header button's label and
 * hides the primary button when it is Replay, while onDetails serves only the bottom text button.
 */
package com.sysatra.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.feature.timeline.FirstUseGuideDestination

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun FirstUseWelcomeSheet(
    presentation: FirstUseGuidePresentation,
    onChoose: (FirstUseGuideDestination?) -> Unit,
    onDetails: () -> Unit,
) {
    // skipPartiallyExpanded = true opens the sheet fully at once, with no half-height stop, so the
    // body's weighted scroll area gets its full height from the start.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Swiping the sheet away or tapping outside it counts as choosing nothing and reports null,
    // like the skip buttons. The height is capped at 94% of the available space.
    ModalBottomSheet(
        onDismissRequest = { onChoose(null) },
        modifier = Modifier.fillMaxHeight(0.94f),
        sheetState = state,
        containerColor = SysaTraColors.background,
    ) {
        // Only horizontal and bottom padding are added here, while the screen variant adds 24dp at
        // the top as well.
        FirstUseWelcomeBody(
            presentation = presentation,
            onChoose = onChoose,
            onDetails = onDetails,
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .padding(horizontal = 24.dp)
                .padding(bottom = 12.dp),
        )
    }
}

/**
 * The full-page variant paints its own background because no sheet container supplies one.
 */
@Composable
internal fun FirstUseWelcomeScreen(
    presentation: FirstUseGuidePresentation,
    onChoose: (FirstUseGuideDestination?) -> Unit,
    onDetails: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first in the chain so its constraints apply before fillMaxSize.
    // The background is set before the padding so the padded margin is painted too.
    FirstUseWelcomeBody(
        presentation = presentation,
        onChoose = onChoose,
        onDetails = onDetails,
        modifier = modifier
            .fillMaxSize()
            .background(SysaTraColors.background)
            .padding(horizontal = 24.dp)
            .padding(top = 24.dp, bottom = 12.dp),
    )
}

@Composable
private fun FirstUseWelcomeBody(
    presentation: FirstUseGuidePresentation,
    onChoose: (FirstUseGuideDestination?) -> Unit,
    onDetails: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The brand text takes weight(1f), which pushes the text button to the end of the row.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.PhotoLibrary, null, Modifier.size(18.dp), tint = SysaTraColors.primary)
            Spacer(Modifier.width(6.dp))
            Text(stringResource(R.string.profile_feature_guide_brand), color = SysaTraColors.primary, style = MaterialTheme.typography.labelLarge, modifier = Modifier.weight(1f))
            // Replay shows the close label and every other presentation shows the skip label, but
            // both report null.
            TextButton(onClick = { onChoose(null) }) {
                Text(
                    text = stringResource(if (presentation == FirstUseGuidePresentation.Replay) R.string.profile_feature_guide_close else R.string.library_guide_skip),
                    color = SysaTraColors.secondary,
                )
            }
        }
        // weight(1f) gives this column all the height left over after the header and footer, so
        // the footer buttons stay visible. Its own vertical scroll then lets the content overflow
        // inside that space.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            GuideIllustration(1)
            Text(
                text = stringResource(R.string.profile_feature_guide_update_title),
                color = SysaTraColors.textPrimary,
                style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Bold),
            )
            // Each card is tied to exactly one destination: Write, Collect or Memories, in that
            // order.
            GuideChoice(
                vector = Icons.Outlined.Edit,
                title = stringResource(R.string.profile_feature_guide_write_title),
                body = stringResource(R.string.profile_feature_guide_write_body),
                onClick = { onChoose(FirstUseGuideDestination.Write) },
            )
            GuideChoice(
                vector = Icons.Outlined.Groups,
                title = stringResource(R.string.profile_feature_guide_collect_title),
                body = stringResource(R.string.profile_feature_guide_collect_body),
                onClick = { onChoose(FirstUseGuideDestination.Collect) },
            )
            GuideChoice(
                vector = Icons.Outlined.Map,
                title = stringResource(R.string.profile_feature_guide_memories_title),
                body = stringResource(R.string.profile_feature_guide_memories_body),
                onClick = { onChoose(FirstUseGuideDestination.Memories) },
            )
        }
        // The primary button is shown only when the presentation is not Replay. In Replay the
        // header close button is the only in-body control that reports null.
        if (presentation != FirstUseGuidePresentation.Replay) {
            SysaTraPrimaryButton(
                onClick = { onChoose(null) },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.profile_feature_guide_default_guide))
            }
        }
        // onDetails does not go through onChoose, so this button reports no choice or null.
        TextButton(
            onClick = onDetails,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                text = stringResource(R.string.profile_feature_guide_solutions_title),
                color = SysaTraColors.secondary,
            )
        }
    }
}

/**
 * Draws one tappable card made of an icon, a title over a body text, and a trailing arrow.
 */
@Composable
private fun GuideChoice(
    vector: ImageVector,
    title: String,
    body: String,
    onClick: () -> Unit,
) {
    // The modifier order matters here. clip comes before background so the surface gets rounded
    // corners, and before clickable so the ripple is rounded too. padding comes last so the touch
    // area includes the padded edges.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(SysaTraColors.surface)
            .clickable(onClick = onClick)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(vector, null, Modifier.size(22.dp), tint = SysaTraColors.primary)
        // weight(1f) lets the texts take the remaining width, which keeps the arrow pinned at the
        // end even when the texts are long.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = SysaTraColors.textPrimary,
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = body,
                color = SysaTraColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The auto-mirrored arrow flips in right-to-left layouts, so it keeps pointing toward the
        // end of the row.
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(18.dp), tint = SysaTraColors.textTertiary)
    }
}
