/*
 * Lays out the invite poster as a centred column: brand, headline, an optional cover, the album
 * name, optional inviter and count lines, a row with a QR image and its labels, then a footer. The
 * QR image is wxacodeBitmap when that is non-null, else a code encoded from inviteUrl. The label
 * next to it follows the same choice. Optional texts that are blank drop their line instead of
 * leaving an empty one.
 */
package com.sysatra.feature.albums

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors

/**
 * The album invite poster drawn offscreen into a bitmap: cover, album name, who invites, the
 * invite code, and a QR code (the WeChat mini program code when there is one, else the app link).
 */
@Composable
fun AlbumInvitePoster(
    albumName: String,
    inviterName: String,
    shortToken: String,
    inviteUrl: String,
    inviteUrlDisplay: String,
    countText: String,
    wxacodeBitmap: Bitmap?,
    manualLink: String,
    coverBitmap: Bitmap?,
) {
    // When no wxacode bitmap is given, the code is encoded from inviteUrl inside remember keyed on
    // that URL. It is encoded again only if the URL changes, not on every recomposition.
    val qrBitmap = wxacodeBitmap ?: remember(inviteUrl) { AlbumInviteQrEncoder.encode(inviteUrl, 360) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(SysaTraColors.background)
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(AlbumInvitePosterCopy.brandRes()),
            style = MaterialTheme.typography.labelLarge,
            color = SysaTraColors.primary,
        )
        Text(
            text = stringResource(AlbumInvitePosterCopy.headlineRes()),
            style = MaterialTheme.typography.titleMedium,
            color = SysaTraColors.textSecondary,
        )
        // Without a cover nothing is emitted here, so no empty slot or extra spacing appears. When
        // there is one, it is cropped to fill a 4:3 box with 16dp rounded corners.
        coverBitmap?.let { cover ->
            Image(
                bitmap = cover.asImageBitmap(),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(4f / 3f)
                    .clip(RoundedCornerShape(16.dp)),
            )
        }
        Text(
            text = albumName,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            color = SysaTraColors.textPrimary,
            textAlign = TextAlign.Center,
        )
        // isNotBlank also hides names that are only whitespace. The count line below follows the
        // same rule.
        if (inviterName.isNotBlank()) {
            Text(text = inviterName, color = SysaTraColors.textSecondary)
        }
        if (countText.isNotBlank()) {
            Text(text = countText, style = MaterialTheme.typography.bodySmall, color = SysaTraColors.textSecondary)
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The QR is drawn at 120dp square only when a bitmap exists. Otherwise the text column
            // stands alone in the row.
            qrBitmap?.let { qr ->
                Image(
                    bitmap = qr.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.size(120.dp),
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The label checks wxacodeBitmap, not qrBitmap. A code encoded from inviteUrl
                // therefore always gets the app label, even though both cases draw an image.
                Text(
                    text = stringResource(
                        if (wxacodeBitmap != null) AlbumInvitePosterCopy.wechatQrLabelRes() else AlbumInvitePosterCopy.appQrLabelRes(),
                    ),
                    fontWeight = FontWeight.SemiBold,
                    color = SysaTraColors.textPrimary,
                )
                // The code label and shortToken are joined by a single space, e.g. "<label> X7K2".
                Text(
                    text = stringResource(AlbumInvitePosterCopy.codeLabelRes()) + " " + shortToken,
                    color = SysaTraColors.textPrimary,
                )
                // manualLink wins when it has text; otherwise inviteUrlDisplay is shown. If both
                // are blank, the line is empty.
                Text(
                    text = manualLink.ifBlank { inviteUrlDisplay },
                    style = MaterialTheme.typography.bodySmall,
                    color = SysaTraColors.textSecondary,
                )
            }
        }
        // The footer is always drawn, in the smallest label style and tertiary colour.
        Text(
            text = stringResource(AlbumInvitePosterCopy.footerDownloadRes()),
            style = MaterialTheme.typography.labelSmall,
            color = SysaTraColors.textTertiary,
        )
    }
}
