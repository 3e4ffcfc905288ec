package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.feature.socialpublish.domain.PublishHistoryCopy
import com.sysatra.feature.socialpublish.domain.PublishTabSegment

// Empty-state view of the publish history tab: an icon, a title,
// a body line and a call-to-action button, chosen by the selected segment.
@Composable
private fun PublishHistoryEmptyState(
    segment: PublishTabSegment,
    onCta: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Vertical centering only takes effect when the caller's modifier gives the column more height
    // than its content.
    Column(
        modifier = modifier.padding(horizontal = 28.dp, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The 12% alpha keeps the circle a faint wash of the same primary color that tints the
        // icon.
        Box(
            modifier =
                Modifier
                    .size(120.dp)
                    .clip(CircleShape)
                    .background(SysaTraColors.primary.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            // Only DRAFTS picks the draft icon and copy here and below; every other segment falls
            // through to the published variant. The icon is decorative (null description), so
            // screen readers announce only the title and body.
            Icon(
                imageVector = if (segment == PublishTabSegment.DRAFTS) Icons.Outlined.Edit else Icons.Outlined.Send,
                contentDescription = null,
                modifier = Modifier.size(44.dp),
                tint = SysaTraColors.primary,
            )
        }
        Spacer(Modifier.height(20.dp))
        Text(
            text =
                if (segment == PublishTabSegment.DRAFTS) {
                    stringResource(PublishHistoryCopy.draftsEmptyTitleRes())
                } else {
                    stringResource(PublishHistoryCopy.publishedEmptyTitleRes())
                },
            color = SysaTraColors.textPrimary,
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text =
                if (segment == PublishTabSegment.DRAFTS) {
                    stringResource(PublishHistoryCopy.draftsEmptyBodyRes())
                } else {
                    stringResource(PublishHistoryCopy.publishedEmptyBodyRes())
                },
            color = SysaTraColors.textSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(20.dp))
        // The button takes 72% of the width left after the 28dp side padding. For example, a
        // 360dp-wide column leaves 304dp, so the button is about 219dp.
        SysaTraPrimaryButton(
            onClick = onCta,
            modifier = Modifier.fillMaxWidth(0.72f),
        ) {
            Text(
                text =
                    if (segment == PublishTabSegment.DRAFTS) {
                        stringResource(PublishHistoryCopy.draftsEmptyCtaRes())
                    } else {
                        stringResource(PublishHistoryCopy.publishedEmptyCtaRes())
                    },
            )
        }
    }
}
