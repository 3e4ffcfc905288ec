/*
 * Renders a cloud storage management screen from the view model's UI state. While no detail has
 * loaded, it shows a spinner or an error with a retry button; once loaded, it shows a scrolling
 * column of cards for quota usage, share breakdown, releasable albums and original hosting, plus a
 * warning banner when cloud storage is frozen. It calls refresh once on entry, turns each toast
 * into a snackbar and clears it, and shows a confirmation dialog while the state holds a pending
 * album. A release goes through requestRelease from an album button, then confirmRelease or
 * dismissReleaseConfirm from the dialog. Every card uses CloudSectionCard for its framed
 * container, and label-value lines use StorageRow.
 */
package com.sysatra.feature.billing

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraRadius
import com.sysatra.core.model.CloudAlbumShareBreakdownItemDto
import com.sysatra.core.model.CloudStorageDetailDto
import com.sysatra.feature.common.MembershipCatalog

/**
 * Back, upgrade and original-cleanup navigation are left to the caller; the model defaults to the
 * Hilt-scoped instance for the current navigation entry.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CloudStorageManagementScreen(
    onNavigateBack: () -> Unit,
    onNavigateToUpgrade: () -> Unit,
    onNavigateToOriginalCleanup: () -> Unit,
    model: CloudStorageManagementViewModel = hiltViewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, so state changes in the background
    // are picked up on return.
    val uiState by model.uiState.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    // The resources are captured here because the snackbar text is built inside a coroutine, where
    // composable lookups such as stringResource cannot be called.
    val resources = LocalContext.current.resources

    // Keyed on Unit, so it runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.refresh() }
    // Show each toast once as a snackbar, then clear it from the state.
    LaunchedEffect(uiState.toast) {
        // Clearing the toast sets it to null, which restarts this effect; this early return makes
        // that restart a no-op.
        val toast = uiState.toast ?: return@LaunchedEffect
        // showSnackbar suspends until the snackbar is dismissed or times out, so clearToast runs
        // only after it is gone. If a different toast arrives first, the effect restarts and
        // cancels this one before its clear runs.
        snackbarHostState.showSnackbar(billingToastText(resources, toast))
        model.clearToast()
    }

    // A missing detail counts as not frozen, so the upgrade action and banner stay hidden until
    // data arrives.
    val isFrozen = uiState.detail?.isCloudFrozen == true

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(
                            Icons.Filled.ArrowBack,
                            contentDescription = stringResource(CloudStorageCopy.cdBackRes()),
                        )
                    }
                },
                actions = {
                    if (isFrozen) {
                        // The upgrade shortcut appears in the top bar only while the cloud is
                        // frozen.
                        TextButton(onClick = onNavigateToUpgrade) {
                            Text(
                                stringResource(CloudStorageCopy.upgradeCtaRes()),
                                color = SysaTraColors.primary,
                            )
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SysaTraColors.background),
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = SysaTraColors.background,
    ) { padding ->
        when {
            // The spinner shows only when nothing has loaded yet. A later refresh with detail
            // already present keeps the existing cards visible instead of blanking them.
            uiState.isLoading && uiState.detail == null -> {
                Box(modifier = Modifier
                    .fillMaxSize()
                    .padding(padding), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = SysaTraColors.primary)
                }
            }
            // The error screen likewise shows only without cached detail; an error during a later
            // refresh leaves the loaded cards in place.
            uiState.error != null && uiState.detail == null -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The error is already known to be non-null here, but the let and orEmpty
                    // still guard against a null read.
                    Text(uiState.error?.let { billingErrorText(it) }.orEmpty(), color = SysaTraColors.textSecondary)
                    Spacer(Modifier.height(12.dp))
                    // Retry reuses the same refresh entry point as the initial load.
                    TextButton(onClick = model::refresh) {
                        Text(stringResource(CloudStorageCopy.retryRes()), color = SysaTraColors.primary)
                    }
                }
            }
            else -> {
                // This is reached with no detail when the state is neither loading nor in error,
                // for example before refresh has updated it. The body then stays empty instead of
                // showing cards.
                val detail = uiState.detail ?: return@Scaffold
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .padding(bottom = 24.dp),
                ) {
                    SummaryCard(detail)
                    Spacer(Modifier.height(16.dp))
                    ShareBreakdownCard(detail)
                    // The release card and its spacer are omitted entirely when there are no
                    // albums, so no empty section is shown.
                    if (uiState.albums.isNotEmpty()) {
                        Spacer(Modifier.height(16.dp))
                        AlbumReleaseCard(
                            albums = uiState.albums,
                            releasing = uiState.isReleasing,
                            onRelease = model::requestRelease,
                        )
                    }
                    Spacer(Modifier.height(16.dp))
                    OriginalHostingCard(
                        dto = detail,
                        onClick = onNavigateToOriginalCleanup,
                    )
                    // The frozen warning sits at the bottom of the list, below every card.
                    if (isFrozen) {
                        Spacer(Modifier.height(16.dp))
                        FrozenBanner()
                    }
                }
            }
        }
    }

    // The dialog sits outside the Scaffold and shows for as long as a pending album is set.
    // Tapping outside and pressing cancel both route to dismissReleaseConfirm.
    uiState.pendingReleaseAlbum?.let { album ->
        AlertDialog(
            onDismissRequest = model::dismissReleaseConfirm,
            confirmButton = {
                TextButton(onClick = model::confirmRelease) {
                    Text(stringResource(CloudStorageCopy.releaseConfirmActionRes()), color = SysaTraColors.primary)
                }
            },
            dismissButton = {
                TextButton(onClick = model::dismissReleaseConfirm) {
                    Text(stringResource(CloudStorageCopy.cancelRes()))
                }
            },
            title = { Text(stringResource(CloudStorageCopy.releaseConfirmTitleRes())) },
            text = {
                Text(CloudStorageCopy.releaseConfirmMessage(LocalContext.current.resources, album.title))
            },
        )
    }
}

/**
 * Shows used versus quota, a usage bar when a quota exists, and the family storage provider when
 * one is named.
 */
@Composable
private fun SummaryCard(dto: CloudStorageDetailDto) {
    val resources = LocalContext.current.resources
    val used = MembershipCatalog.formatBytes(dto.usedShareBytes)
    val quota = MembershipCatalog.formatBytes(dto.quotaBytes)
    // Dividing as doubles avoids Long integer division, which would give 0 for any partial use.
    // For example, 3 GB used of 5 GB gives 0.6, and 6 GB of 5 GB gives 1.2, which is clamped to 1.
    val ratio = if (dto.quotaBytes > 0L) {
        (dto.usedShareBytes.toDouble() / dto.quotaBytes.toDouble()).toFloat().coerceIn(0f, 1f)
    } else {
        // With a zero or negative quota there is no ratio, so the bar is skipped and no division
        // by zero happens.
        null
    }
    CloudSectionCard {
        Text(
            text = CloudStorageCopy.summary(resources, used, quota),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        ratio?.let { fraction ->
            Spacer(Modifier.height(8.dp))
            // While the cloud is frozen, the fill uses the warning color.
            LinearProgressIndicator(
                progress = { fraction },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .clip(RoundedCornerShape(50)),
                color = if (dto.isCloudFrozen) SysaTraColors.warning else SysaTraColors.primary,
                trackColor = SysaTraColors.primarySubtle,
            )
        }
        // A blank provider name is treated as absent, so no line with an empty name is shown.
        val providerName = dto.familyStorageProviderName?.takeIf { it.isNotBlank() }
        if (providerName != null) {
            Text(
                text = CloudStorageCopy.familyProvider(resources, providerName),
                style = MaterialTheme.typography.bodySmall,
                color = SysaTraColors.textSecondary,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
    }
}

@Composable
private fun ShareBreakdownCard(dto: CloudStorageDetailDto) {
    CloudSectionCard {
        Text(
            text = stringResource(CloudStorageCopy.sectionShareRes()),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(10.dp))
        // The personal share row always shows, even at zero bytes.
        StorageRow(stringResource(CloudStorageCopy.personalShareRes()), dto.personalShareBytes)
        // The sponsor row shows when sponsored bytes are positive or when this user is a family
        // sponsor, even with 0 bytes sponsored.
        if (dto.familySponsorBytes > 0L || dto.cloudIsFamilySponsor) {
            Spacer(Modifier.height(8.dp))
            StorageRow(stringResource(CloudStorageCopy.familySponsorRes()), dto.familySponsorBytes)
        }
        Text(
            text = stringResource(CloudStorageCopy.shareFooterRes()),
            style = MaterialTheme.typography.labelSmall,
            color = SysaTraColors.textTertiary,
            modifier = Modifier.padding(top = 10.dp),
        )
    }
}

/**
 * Lists each releasable album with its photo count and size, and a release button per row.
 */
@Composable
private fun AlbumReleaseCard(
    albums: List<CloudAlbumShareBreakdownItemDto>,
    releasing: Boolean,
    onRelease: (CloudAlbumShareBreakdownItemDto) -> Unit,
) {
    val resources = LocalContext.current.resources
    CloudSectionCard {
        Text(
            text = stringResource(CloudStorageCopy.sectionReleaseRes()),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(8.dp))
        // Every row's button hands its own album to onRelease, which the screen wires to
        // requestRelease so the dialog can confirm it.
        albums.forEachIndexed { index, album ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(end = 8.dp),
                ) {
                    Text(album.title, maxLines = 2, style = MaterialTheme.typography.bodyMedium)
                    Text(
                        text = CloudStorageCopy.albumDetail(
                            resources,
                            album.photoCount,
                            MembershipCatalog.formatBytes(album.shareBytes),
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        color = SysaTraColors.textSecondary,
                    )
                }
                TextButton(
                    onClick = { onRelease(album) },
                    enabled = !releasing,
                ) {
                    Text(stringResource(CloudStorageCopy.releaseActionRes()), color = SysaTraColors.primary)
                }
            }
            // Dividers go only between rows. Three albums give two dividers, and a single album
            // gives none.
            if (index < albums.lastIndex) {
                HorizontalDivider(thickness = 0.5.dp, color = SysaTraColors.border)
            }
        }
        Text(
            text = stringResource(CloudStorageCopy.releaseFooterRes()),
            style = MaterialTheme.typography.labelSmall,
            color = SysaTraColors.textTertiary,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

/**
 * Summarizes originals hosted in the cloud and links to the cleanup screen.
 */
@Composable
private fun OriginalHostingCard(
    dto: CloudStorageDetailDto,
    onClick: () -> Unit,
) {
    val resources = LocalContext.current.resources
    CloudSectionCard {
        Text(
            text = stringResource(CloudStorageCopy.sectionOriginalRes()),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(10.dp))
        // This uses the string overload of StorageRow because the value combines a count with a
        // formatted size.
        StorageRow(
            stringResource(CloudStorageCopy.originalHostingRes()),
            CloudStorageCopy.originalDetail(
                resources,
                dto.originalHostingCount,
                MembershipCatalog.formatBytes(dto.originalHostBytes),
            ),
        )
        // The whole row is the tap target. clickable comes before the padding, so the padded area
        // also responds to taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(top = 12.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(CloudStorageCopy.originalCleanupRes()),
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f),
            )
            // The chevron is decorative; the text beside it carries the meaning for accessibility.
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = SysaTraColors.textTertiary)
        }
        Text(
            text = stringResource(CloudStorageCopy.originalFooterRes()),
            style = MaterialTheme.typography.labelSmall,
            color = SysaTraColors.textTertiary,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

/**
 * Draws a warning-tinted strip with an icon and the membership frozen message; it takes no input,
 * since the caller decides when it shows.
 */
@Composable
private fun FrozenBanner() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(SysaTraRadius.md.dp))
            .background(SysaTraColors.warning.copy(alpha = 0.12f))
            .padding(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            Icons.Filled.Warning,
            contentDescription = null,
            tint = SysaTraColors.warning,
            modifier = Modifier.padding(end = 8.dp),
        )
        Text(
            text = stringResource(BillingCopy.membershipCloudFrozenRes()),
            style = MaterialTheme.typography.bodySmall,
            color = SysaTraColors.textSecondary,
        )
    }
}

/**
 * Formats a byte count with MembershipCatalog.formatBytes, then delegates to the string overload
 * so both render identically.
 */
@Composable
private fun StorageRow(label: String, bytes: Long) {
    StorageRow(label, MembershipCatalog.formatBytes(bytes))
}

/**
 * The label takes all remaining width, which pushes the value to the trailing edge.
 */
@Composable
private fun StorageRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = label, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        Text(text = value, style = MaterialTheme.typography.bodyMedium, color = SysaTraColors.textSecondary)
    }
}

/**
 * Shared container for every section card, so corner radius, border and inner padding stay the
 * same across them.
 */
@Composable
private fun CloudSectionCard(content: @Composable () -> Unit) {
    // Clipping before background makes the fill follow the rounded corners, and the border reuses
    // the same shape so the outline matches.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(SysaTraRadius.md.dp))
            .background(SysaTraColors.surface)
            .border(1.dp, SysaTraColors.border, RoundedCornerShape(SysaTraRadius.md.dp))
            .padding(16.dp),
    ) { content() }
}
