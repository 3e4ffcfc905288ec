package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.CaptionPublishHistoryCopy
import com.sysatra.feature.socialpublish.domain.LongformArticleCopy
import com.sysatra.feature.socialpublish.domain.PublishHistoryCopy
import com.sysatra.feature.socialpublish.domain.PublishHistoryRowBadgePolicy
import com.sysatra.feature.socialpublish.domain.PublishHistoryRowSnapshot
import com.sysatra.feature.socialpublish.domain.PublishTabSegment
import java.text.DateFormat
import java.util.Date

@Composable
private fun PublishHistoryUnifiedRow(
    snapshot: PublishHistoryRowSnapshot,
    segment: PublishTabSegment,
    showChevron: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val badge = PublishHistoryRowBadgePolicy.badge(
        snapshot.kind,
        snapshot.previewChannel,
        snapshot.platform,
        snapshot.photoCount,
        snapshot.genre,
    )

    // A null date becomes an empty string, which hides the header text below. The date uses the
    // device's default locale in MEDIUM style.
    val header = snapshot.headerDateMillis?.let { millis ->
        DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(millis))
    }.orEmpty()

    // The plain Resources object is read here because the copy helpers take Resources rather than
    // running inside composition.
    val resources = LocalContext.current.resources
    val rawTitle = snapshot.titlePreview
    // Only a truly empty title falls back to the per-kind untitled string. A whitespace-only title
    // is not empty, so it is shown as it is.
    val title = if (rawTitle.isNotEmpty()) {
        rawTitle
    } else {
        when (snapshot.kind) {
            PublishHistoryRowSnapshot.Kind.LONGFORM -> stringResource(LongformArticleCopy.untitledRes())
            PublishHistoryRowSnapshot.Kind.SHORT_POST -> stringResource(CaptionPublishHistoryCopy.untitledRes())
        }
    }

    // Short posts ignore the segment. Longform subtitles differ between the drafts and published
    // tabs.
    val subtitle = when (snapshot.kind) {
        PublishHistoryRowSnapshot.Kind.SHORT_POST ->
            CaptionPublishHistoryCopy.rowSubtitle(resources, snapshot.photoCount, snapshot.generationBatchCount)
        PublishHistoryRowSnapshot.Kind.LONGFORM -> when (segment) {
            PublishTabSegment.DRAFTS ->
                LongformArticleCopy.draftListSubtitle(
                    resources,
                    snapshot.photoCount,
                    snapshot.longformItem?.expiresAtISO.orEmpty(),
                )
            PublishTabSegment.PUBLISHED ->
                PublishHistoryCopy.rowSubtitlePublishedLongform(resources, snapshot.photoCount)
        }
    }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            modifier = Modifier.weight(1f),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    badge?.let { b ->
                        Surface(
                            shape = RoundedCornerShape(50),
                            color = PublishHistoryRowBadgePolicy.badgeBackgroundColor(b),
                        ) {
                            PublishHistoryUnifiedRowBadgeContent(b)
                        }
                    }
                    // The badge, current and paid chips are independent, so a row can show any
                    // combination of them.
                    if (snapshot.isCurrent) {
                        Surface(shape = RoundedCornerShape(50), color = SysaTraColors.primary.copy(alpha = 0.12f)) {
                            Text(
                                stringResource(PublishHistoryCopy.badgeCurrentRes()),
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold,
                                color = SysaTraColors.primary,
                            )
                        }
                    }
                    if (snapshot.isPaid) {
                        DraftPaidBadgeChip(snapshot.creditsPaid, showPaidWord = true)
                    }
                }
                if (header.isNotEmpty()) {
                    Text(
                        text = header,
                        style = MaterialTheme.typography.bodySmall,
                        color = SysaTraColors.textSecondary,
                    )
                }
            }

            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
                color = SysaTraColors.textPrimary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )

            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = SysaTraColors.textSecondary,
            )
        }
        if (showChevron) {
            // The chevron is decorative and has no content description.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = SysaTraColors.textSecondary.copy(alpha = 0.6f),
            )
        }
    }
}
