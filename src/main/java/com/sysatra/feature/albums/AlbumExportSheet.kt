/*
 * Shows a bottom sheet where the user picks an export target for an album, then shows that
 * export's progress, result or failure. The caller owns the phase, the permission flag and the
 * album list. The sheet renders whatever phase it is given and reports choices back through
 * callbacks. The only state it keeps itself is the custom folder name. While the phase is Running,
 * closing is blocked in three places: the sheet refuses state changes, onDismissRequest is ignored
 * and the header's close button is disabled. ChooseTargetContent builds its choices from
 * TargetCard, and DoneContent and FailedContent end the flow with a dismiss or a retry button.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.sysatra.feature.albums

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.design.theme.SysaTraSecondaryOutlinedButton
import com.sysatra.feature.common.MediaStoreAlbumSummary

/**
 * The root composable of the sheet; selectedBucketId is compared with each existing album's
 * bucketId to highlight it, and onExportExistingAlbum receives that album's bucketId and
 * displayName in that order.
 */
@Composable
fun AlbumExportSheet(
    albumTitle: String,
    phase: AlbumExportPhase,
    hasPermission: Boolean,
    existingAlbums: List<MediaStoreAlbumSummary>,
    selectedBucketId: String?,
    onDismiss: () -> Unit,
    onExportAutoFolder: () -> Unit,
    onExportCustomFolder: (String) -> Unit,
    onExportExistingAlbum: (String, String) -> Unit,
    onRetry: () -> Unit,
) {
    // Export sürerken (Running) sheet durum değişikliği reddedilir; sürükleyerek kapanmaz.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { phase !is AlbumExportPhase.Running },
    )
    // The name is held here rather than inside ChooseTargetContent, so an edit survives while the
    // phase moves away from ChooseTarget and back. Keying remember on albumTitle resets the field
    // to the new title, dropping any edit, when a different album is passed in.
    var customFolderName by remember(albumTitle) { mutableStateOf(albumTitle) }
    // Export sırasında kapanış kilitli: scrim ve × aynı koşula bağlı.
    val notRunning = phase !is AlbumExportPhase.Running
    // Tapping the scrim or pressing back arrives here; the notRunning check makes both do nothing
    // mid-export, matching the refused state changes above.
    ModalBottomSheet(
        onDismissRequest = { if (notRunning) onDismiss() },
        sheetState = sheetState,
        containerColor = SysaTraColors.background,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The header sits outside the phase switch, so it stays visible in every phase,
            // including Idle.
            SheetHeader(enabled = notRunning, onDismiss = onDismiss)
            // Only the custom-folder callback is wrapped: the name is trimmed and sent only when
            // something is left, so "  Trip " exports to "Trip" and "   " calls nothing, even if
            // the click somehow arrives while the button's own check would have disabled it.
            when (phase) {
                is AlbumExportPhase.ChooseTarget -> ChooseTargetContent(
                    albumTitle = albumTitle,
                    hasPermission = hasPermission,
                    customFolderName = customFolderName,
                    existingAlbums = existingAlbums,
                    selectedBucketId = selectedBucketId,
                    onCustomFolderNameChange = { customFolderName = it },
                    onExportAutoFolder = onExportAutoFolder,
                    onExportCustomFolder = {
                        val trimmed = customFolderName.trim()
                        if (trimmed.isNotEmpty()) onExportCustomFolder(trimmed)
                    },
                    onExportExistingAlbum = onExportExistingAlbum,
                )
                is AlbumExportPhase.Running -> RunningContent(phase.done, phase.total)
                is AlbumExportPhase.Done -> DoneContent(phase.summary, onDismiss = onDismiss)
                is AlbumExportPhase.Failed -> FailedContent(phase.error, onRetry = onRetry)
                // Idle draws no content, leaving just the header in the sheet.
                AlbumExportPhase.Idle -> {}
            }
        }
    }
}

/**
 * The close button calls onDismiss directly, so the enabled flag passed in is the only thing that
 * keeps it from closing the sheet during Running.
 */
@Composable
private fun SheetHeader(
    enabled: Boolean,
    onDismiss: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextButton(
            onClick = onDismiss,
            enabled = enabled,
        ) {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = stringResource(AlbumExportCopy.cancelRes()),
                tint = SysaTraColors.textSecondary,
            )
        }
        Text(
            text = stringResource(AlbumExportCopy.sheetTitleRes()),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
        // Balance close button width so title stays centered.
        Spacer(Modifier.size(48.dp))
    }
}

/**
 * Content is laid out top to bottom: hint, automatic-folder card, custom-folder box, existing
 * albums, target path line and, last, the permission warning. Permission only gates the
 * existing-album cards; the automatic and custom targets stay usable without it.
 */
@Composable
private fun ChooseTargetContent(
    albumTitle: String,
    hasPermission: Boolean,
    customFolderName: String,
    existingAlbums: List<MediaStoreAlbumSummary>,
    selectedBucketId: String?,
    onCustomFolderNameChange: (String) -> Unit,
    onExportAutoFolder: () -> Unit,
    onExportCustomFolder: () -> Unit,
    onExportExistingAlbum: (String, String) -> Unit,
) {
    // Hedef listesi uzayabilir; içerik kayar, başlık (SheetHeader) sabit kalır.
    val scrollState = rememberScrollState()
    Column(
        modifier = Modifier.verticalScroll(scrollState),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(
            text = stringResource(AlbumExportCopy.chooseTargetHintRes()),
            color = SysaTraColors.textSecondary,
            style = MaterialTheme.typography.bodySmall,
        )

        // The automatic target is always drawn as selected and is always clickable, whatever
        // hasPermission says; its title is formatted with the album title.
        TargetCard(
            icon = {
                Icon(
                    imageVector = Icons.Filled.PhotoLibrary,
                    contentDescription = null,
                    tint = SysaTraColors.primary,
                )
            },
            title = stringResource(AlbumExportCopy.targetAutoLabelRes(), albumTitle),
            subtitle = stringResource(AlbumExportCopy.targetAutoSubtitleRes()),
            selected = true,
            enabled = true,
            onClick = onExportAutoFolder,
        )

        // The custom-folder box is a plain Surface styled like an unselected TargetCard (1dp
        // border, 12dp corners) rather than a TargetCard, because it holds a text field and its
        // own button instead of reacting to a tap.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, SysaTraColors.border, RoundedCornerShape(12.dp)),
            shape = RoundedCornerShape(12.dp),
            color = SysaTraColors.surface,
        ) {
            Column(
                modifier = Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Filled.CreateNewFolder,
                        contentDescription = null,
                        tint = SysaTraColors.textSecondary,
                    )
                    Text(
                        text = stringResource(AlbumExportCopy.targetCustomTitleRes()),
                        modifier = Modifier.padding(start = 8.dp),
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // Each keystroke goes up to the parent's remembered state, and the new value comes
                // back down as customFolderName.
                OutlinedTextField(
                    value = customFolderName,
                    onValueChange = onCustomFolderNameChange,
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text(stringResource(AlbumExportCopy.targetCustomPlaceholderRes())) },
                )
                // Enabled only when the trimmed name is non-empty: "Trip" enables it, while "" or
                // "   " disables it. This matches the check the parent repeats before calling
                // onExportCustomFolder.
                SysaTraPrimaryButton(
                    onClick = onExportCustomFolder,
                    enabled = customFolderName.trim().isNotEmpty(),
                ) {
                    Text(stringResource(AlbumExportCopy.targetCustomActionRes()))
                }
            }
        }

        // The section header and cards are drawn only when there is at least one existing album,
        // so an empty list leaves no stray heading.
        if (existingAlbums.isNotEmpty()) {
            Text(
                text = stringResource(AlbumExportCopy.targetExistingHeaderRes()),
                color = SysaTraColors.textSecondary,
                style = MaterialTheme.typography.labelMedium,
            )
            // Each card is highlighted when its bucketId equals selectedBucketId and is clickable
            // only with permission. A tap sends that album's bucketId and displayName, in that
            // order.
            existingAlbums.forEach { summary ->
                TargetCard(
                    icon = {
                        Icon(
                            imageVector = Icons.Filled.PhotoLibrary,
                            contentDescription = null,
                            tint = SysaTraColors.textSecondary,
                        )
                    },
                    title = summary.displayName,
                    subtitle = stringResource(
                        AlbumExportCopy.existingAlbumSubtitleRes(),
                        summary.photoCount,
                    ),
                    selected = summary.bucketId == selectedBucketId,
                    enabled = hasPermission,
                    onClick = {
                        onExportExistingAlbum(summary.bucketId, summary.displayName)
                    },
                )
            }
        }

        // Bilgi satırı (ayarlanabilir değil): export hedef yolunu gösterir.
        Text(
            text = stringResource(
                R.string.albums_export_path_prefix,
                "Pictures/SysaTra",
            ),
            color = SysaTraColors.textTertiary,
            style = MaterialTheme.typography.labelSmall,
        )

        // The banner is the last item, so it appears below the disabled album cards it explains.
        if (!hasPermission) {
            PermissionWarningBanner()
        }
    }
}

/**
 * The background is the warning color at 12% alpha, with the icon and text in the full warning
 * color.
 */
@Composable
private fun PermissionWarningBanner() {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = SysaTraColors.warning.copy(alpha = 0.12f),
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Filled.Warning,
                contentDescription = null,
                tint = SysaTraColors.warning,
            )
            Text(
                text = stringResource(AlbumExportCopy.permissionDeniedRes()),
                modifier = Modifier.padding(start = 10.dp),
                color = SysaTraColors.warning,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * A selected card gets a 2dp border in the primary color at 50% alpha; an unselected one gets a
 * 1dp border in the border color. The enabled flag only turns off the click, so a disabled card
 * looks the same as an enabled one.
 */
@Composable
private fun TargetCard(
    icon: @Composable () -> Unit,
    title: String,
    subtitle: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val borderColor = if (selected) SysaTraColors.primary.copy(alpha = 0.5f) else SysaTraColors.border
    val borderWidth = if (selected) 2.dp else 1.dp
    // The border is applied before clickable, so the card's outline is drawn whether or not the
    // card can be tapped.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .border(borderWidth, borderColor, RoundedCornerShape(12.dp))
            .clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = SysaTraColors.surface,
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            icon()
            // weight(1f) gives the text column all the row width left after the icon, so long
            // titles wrap instead of pushing past the card.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    text = title,
                    color = SysaTraColors.textPrimary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    text = subtitle,
                    color = SysaTraColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * The spinner is always shown as indeterminate activity. The bar adds a measured fraction when a
 * total is known, and the text reports the raw counts.
 */
@Composable
private fun RunningContent(done: Int, total: Int) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        CircularProgressIndicator(color = SysaTraColors.primary)
        // The guard keeps the division from running with a zero total. With done 3 and total 12
        // the bar sits at 0.25; with total 0 only the spinner and the "0 / 0" style text remain.
        if (total > 0) {
            LinearProgressIndicator(
                progress = { done.toFloat() / total },
                modifier = Modifier.fillMaxWidth(),
                color = SysaTraColors.primary,
            )
        }
        Text(
            text = stringResource(AlbumExportCopy.progressRes(), done, total),
            color = SysaTraColors.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * The heading is chosen from the four counters. If all are zero, the empty-album message is shown.
 * If only needsOriginal is non-zero, for example 0/0/3/0, the all-remote message with 3 is shown.
 * Every other mix uses the done title with added and targetFolderName. For example, added 0 with
 * alreadyExists 2 still shows the done title with 0, followed by an already-exists line.
 */
@Composable
private fun DoneContent(summary: AlbumExportSummary, onDismiss: () -> Unit) {
    // The sum counts every outcome, not only the added ones; it is 0 only when no item produced
    // any result.
    val resultCount = summary.added + summary.alreadyExists + summary.needsOriginal + summary.failed
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(
            imageVector = Icons.Filled.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint = SysaTraColors.success,
        )
        // Hiç sonuç yoksa boş albüm için ayrı mesaj; aksi halde "başarılı" yanıltıcı olurdu.
        if (resultCount == 0) {
            Text(
                text = stringResource(AlbumExportCopy.emptyAlbumMessageRes()),
                color = SysaTraColors.textPrimary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else if (summary.added == 0 && summary.needsOriginal > 0 && summary.alreadyExists == 0 && summary.failed == 0) {
            // Hiçbiri eklenmedi, tamamı orijinal gerektiriyor — "başarılı" yanıltıcı olurdu.
            Text(
                text = stringResource(AlbumExportCopy.allRemoteMessageRes(), summary.needsOriginal),
                color = SysaTraColors.textPrimary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            Text(
                text = stringResource(AlbumExportCopy.doneTitleRes(), summary.added, summary.targetFolderName),
                color = SysaTraColors.textPrimary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Every non-zero counter other than added gets its own line below the heading. The added
        // count is shown only inside the done title.
        if (summary.alreadyExists > 0) {
            ResultLine(
                icon = {
                    Icon(
                        imageVector = Icons.Filled.DoneAll,
                        contentDescription = null,
                        tint = SysaTraColors.textSecondary,
                    )
                },
                text = stringResource(AlbumExportCopy.doneAlreadyRes(), summary.alreadyExists),
            )
        }
        // Orijinali gereken öğeler uyarı tonuyla gösterilir.
        if (summary.needsOriginal > 0) {
            ResultLine(
                icon = {
                    Icon(
                        imageVector = Icons.Filled.Warning,
                        contentDescription = null,
                        tint = SysaTraColors.warning,
                    )
                },
                text = stringResource(AlbumExportCopy.doneNeedsOriginalRes(), summary.needsOriginal),
                warning = true,
            )
        }
        // Failures use the same warning icon and tone as items that need their original, so both
        // stand out from the neutral already-exists line.
        if (summary.failed > 0) {
            ResultLine(
                icon = {
                    Icon(
                        imageVector = Icons.Filled.Warning,
                        contentDescription = null,
                        tint = SysaTraColors.warning,
                    )
                },
                text = stringResource(AlbumExportCopy.doneFailedRes(), summary.failed),
                warning = true,
            )
        }
        Spacer(Modifier.height(8.dp))
        // The Done phase is not Running, so this button and the header's close button can both
        // close the sheet.
        SysaTraPrimaryButton(onClick = onDismiss) {
            Text(stringResource(AlbumExportCopy.doneRes()))
        }
    }
}

/**
 * The warning flag only picks the text color; the caller sets the icon and its tint separately.
 */
@Composable
private fun ResultLine(icon: @Composable () -> Unit, text: String, warning: Boolean = false) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon()
        Text(
            text = text,
            color = if (warning) SysaTraColors.warning else SysaTraColors.textSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * The message text comes from albumsErrorText for the given error. Retry only calls onRetry, and
 * which phase follows is decided by the caller. The header's close button stays enabled here
 * because this phase is not Running.
 */
@Composable
private fun FailedContent(error: AlbumsError, onRetry: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Icon(
            imageVector = Icons.Filled.Warning,
            contentDescription = null,
            modifier = Modifier.size(36.dp),
            tint = SysaTraColors.warning,
        )
        Text(
            text = albumsErrorText(error),
            color = SysaTraColors.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
        SysaTraSecondaryOutlinedButton(onClick = onRetry) {
            Text(stringResource(AlbumExportCopy.retryRes()))
        }
    }
}
