/*
 * Builds a vertical stack of status lines for an album page from one UI state object. Each block
 * has its own flag, so any mix of them can show at once, always in the same top-to-bottom order.
 * The upload row also needs a non-null progress value, and it is the only block with an action:
 * its retry button is handed back to the caller.
 */
package com.sysatra.feature.albums

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors

/**
 * The banners an album's page holds state for: Wi-Fi waiting, the share upload (with retry), frozen
 * cloud storage, photos coming in for a receiver and the contributor notice; each only while its
 * state says so.
 */
@Composable
internal fun AlbumDetailStatusBanners(state: AlbumDetailUiState, onRetryUpload: () -> Unit) {
    // Reading the property into a local val lets the null check below smart-cast it, so uploaded
    // and total can be read without further checks.
    val progress = state.shareUploadProgress
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (state.showsWifiUploadWaitingBanner) {
            Text(stringResource(AlbumUploadBannerCopy.wifiWaitingTitleRes()), color = SysaTraColors.textSecondary)
        }
        // The null check runs first, so the helper is only called with real progress. The Wi-Fi
        // waiting flag is passed along with it, and the row shows only when the helper returns
        // true.
        if (progress != null && AlbumShareUploadBannerDerive.showsShareUploadSyncBanner(progress, state.showsWifiUploadWaitingBanner)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The label appends a count, so 3 of 10 uploaded reads "<title> 3/10". weight(1f)
                // gives the text the free width, leaving the retry button at its natural size on
                // the right.
                Text(
                    stringResource(AlbumUploadBannerCopy.shareUploadingTitleRes()) + " ${progress.uploaded}/${progress.total}",
                    modifier = Modifier.weight(1f),
                    color = SysaTraColors.textSecondary,
                )
                // The retry button shows whenever the row does and simply calls the caller's
                // callback.
                TextButton(onClick = onRetryUpload) { Text(stringResource(AlbumUploadBannerCopy.retryRes())) }
            }
        }
        // Both the frozen-storage and contributor blocks draw a bold title line over a secondary
        // subtitle line.
        if (state.showsCloudStorageFrozenBanner) {
            Text(stringResource(CloudStorageFrozenBannerCopy.titleRes()), fontWeight = FontWeight.SemiBold)
            Text(stringResource(CloudStorageFrozenBannerCopy.subtitleRes()), color = SysaTraColors.textSecondary)
        }
        if (state.showsReceiverIncomingBanner) {
            Text(stringResource(ReceiverIncomingBannerCopy.titleRes()), color = SysaTraColors.textSecondary)
        }
        if (state.showContributorNotice) {
            Text(stringResource(R.string.albums_contributor_notice_title), fontWeight = FontWeight.SemiBold)
            Text(stringResource(R.string.albums_contributor_notice_body), color = SysaTraColors.textSecondary)
        }
    }
}
