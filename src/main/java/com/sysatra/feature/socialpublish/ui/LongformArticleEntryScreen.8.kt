package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.feature.socialpublish.domain.LongformArticleCopy

// Composable content of the segment-copy row, the compose-URL row and the pick-variant
// section of the longform article entry screen.
@Composable
private fun LongformSegmentCopyContent(
    onCopySegment: () -> Unit,
    state: LongformArticleEntryUiState,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Making the full width clickable lets taps beside the text start the segment copy.
        Text(
            text = stringResource(LongformArticleCopy.segmentCopyStartRes()),
            color = SysaTraColors.primary,
            style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp),
            modifier = Modifier.fillMaxWidth().clickable(onClick = onCopySegment),
        )
        // The hint takes Resources and the applied draft's image-pool size, so the wording follows
        // the current image count, including zero.
        Text(
            text = LongformArticleCopy.segmentCopyRecommendHint(
                LocalContext.current.resources,
                state.appliedDraft.imagePool.size,
            ),
            color = SysaTraColors.textTertiary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun LongformComposeUrlContent(
    state: LongformArticleEntryUiState,
    onOpenCompose: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Once the compose URL has been copied, the label switches to the confirmation text, but
        // tapping it still calls onOpenCompose.
        Text(
            text = stringResource(
                if (state.copiedComposeURL) {
                    LongformArticleCopy.copiedComposeUrlRes()
                } else {
                    LongformArticleCopy.copyComposeUrlRes()
                },
            ),
            color = SysaTraColors.primary,
            style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp),
            modifier = Modifier.fillMaxWidth().clickable(onClick = onOpenCompose),
        )
        Text(
            text = stringResource(LongformArticleCopy.copyComposeUrlHintRes()),
            color = SysaTraColors.textTertiary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun LongformPickVariantSection(
    onPickVariant: () -> Unit,
) {
    // This section emits two siblings with no wrapping layout of its own, so the caller's
    // container arranges the hint and the button row.
    LongformGroupedHintRow(
        stringResource(LongformArticleCopy.pickVariantHintRes()),
    )

    // The row gets enabled = false, but the button inside keeps its own onClick, so taps still
    // reach onPickVariant.
    LongformGroupedRow(enabled = false) {
        SysaTraPrimaryButton(
            text = {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Icon(
                        imageVector = Icons.Filled.AutoAwesome,
                        contentDescription = null,
                        tint = Color.White,
                    )

                    Text(
                        text = LongformArticleCopy.pickVariant(),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            },
            onClick = onPickVariant,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
