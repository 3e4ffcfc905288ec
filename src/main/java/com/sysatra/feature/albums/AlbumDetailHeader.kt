/*
 * Draws the top of an album detail screen: a 110 dp cover on the left and, in a column beside it,
 * the title, an optional audience badge, an optional subtitle and the photo count. The badge works
 * out the viewer's role from the album, treating a missing role as OWNER. It then asks
 * detailAudienceBadgeIcon for an icon that joins that role with the album's audience summary. The
 * caller supplies the labels and cover data already formatted, and nothing here keeps state.
 */
package com.sysatra.feature.albums

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Collections
import androidx.compose.material.icons.outlined.People
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.AlbumAudienceBadge
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.AlbumVisibilityBadgeLabel
import com.sysatra.core.model.AudienceBadgeStructure
import com.sysatra.core.model.SharedParticipationRole
import com.sysatra.core.model.sharedParticipationRole

@Composable
fun AlbumDetailHeader(
    album: AlbumDto,
    coverPresentation: AlbumCoverPresentation,
    photoCountLabel: String,
    subtitle: String?,
    modifier: Modifier = Modifier,
) {
    // A null or blank subtitle becomes null, so the subtitle Text is left out entirely rather than
    // showing an empty line that would still take up 8 dp of column spacing.
    val subtitleNonBlank = subtitle?.takeIf { it.isNotBlank() }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = AlbumDetailChromeInsets.horizontal, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        AlbumCoverView(
            presentation = coverPresentation,
            modifier = Modifier.width(110.dp),
            cornerRadius = 10,
        )
        // weight(1f) gives the text column whatever width is left after the fixed-width cover and
        // the 16 dp gap, so long titles wrap and then end in an ellipsis after three lines.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = album.title,
                style = MaterialTheme.typography.titleMedium.copy(
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 20.sp,
                    lineHeight = 26.sp,
                ),
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                color = SysaTraColors.textPrimary,
            )
            // AlbumVisibilityBadgeLabel decides whether the badge shows, and the badge takes its
            // text from the same helper's format call.
            if (AlbumVisibilityBadgeLabel.shouldShow(album)) {
                AlbumDetailVisibilityBadge(dto = album)
            }
            if (subtitleNonBlank != null) {
                Text(
                    text = subtitleNonBlank,
                    style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp),
                    color = SysaTraColors.textSecondary,
                )
            }
            // The photo count always shows, even when both the badge and the subtitle are left
            // out.
            Text(
                text = photoCountLabel,
                style = MaterialTheme.typography.bodySmall,
                color = SysaTraColors.textSecondary,
            )
        }
    }
}

@Composable
private fun AlbumDetailVisibilityBadge(dto: AlbumDto, modifier: Modifier = Modifier) {
    // When the album gives no participation role, it is treated as OWNER, so the badge follows the
    // owner icon rules in detailAudienceBadgeIcon.
    val role = dto.sharedParticipationRole() ?: SharedParticipationRole.OWNER
    val audienceLabel = AlbumVisibilityBadgeLabel.format(dto)
    // A 50 percent corner radius turns the Surface into a pill at any height.
    val badgeShape = RoundedCornerShape(50)
    val bg = SysaTraColors.primary.copy(alpha = 0.16f)
    Surface(
        modifier = modifier,
        shape = badgeShape,
        color = bg,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has a null content description, so accessibility services skip it and rely
            // on the label text beside it.
            Icon(
                imageVector = detailAudienceBadgeIcon(dto, role),
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = SysaTraColors.primary,
            )
            Text(
                text = audienceLabel,
                style = MaterialTheme.typography.labelSmall,
                color = SysaTraColors.primary,
                maxLines = 1,
            )
        }
    }
}

/**
 * Contributors and viewers always get the Collections icon. Owners get People when there is no
 * audience and otherwise an icon that depends on the rendered badge structure.
 */
private fun detailAudienceBadgeIcon(album: AlbumDto, role: SharedParticipationRole): ImageVector {
    val summary = album.audienceSummary
    if (summary != null && summary.hasAudience) {
        when (role) {
            SharedParticipationRole.CONTRIBUTOR,
            SharedParticipationRole.VIEWER,
            -> return Icons.Filled.Collections
            else -> {}
        }
        // Only OWNER reaches this point. For example, an owner whose audience renders as Friends
        // or as any Group gets People, and one whose audience renders as Family gets Collections.
        return when (AlbumAudienceBadge.render(summary = summary, role = role).structure) {
            AudienceBadgeStructure.Family -> Icons.Filled.Collections
            AudienceBadgeStructure.Friends -> Icons.Outlined.People
            is AudienceBadgeStructure.Group -> Icons.Outlined.People
        }
    }
    // This runs when the summary is null or hasAudience is false. Because this when has no else
    // branch, the three roles listed are all the roles the code can see.
    return when (role) {
        SharedParticipationRole.OWNER -> Icons.Outlined.People
        SharedParticipationRole.CONTRIBUTOR,
        SharedParticipationRole.VIEWER,
        -> Icons.Filled.Collections
    }
}
