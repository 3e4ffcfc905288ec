/*
 * Shows a full-screen dialog that previews a family invite poster held by
 * FamilyInvitePosterPreviewViewModel, and lets the user toggle photos, shuffle them and share. The
 * sheet reads the view model's uiState and calls configure when it opens or when familyName or
 * inviteCode changes. Toggle, shuffle and share taps go to the view model with the current
 * Context, and the sheet only redraws from the state that comes back. The preview card shows the
 * rendered bitmap, a spinner while rendering, or an empty message. A second spinner covers the
 * screen while sharing.
 */
package com.sysatra.feature.profile.invite

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.components.SysaTraSettingsGroup
import com.sysatra.core.design.components.SysaTraSettingsRow
import com.sysatra.core.design.components.SysaTraSettingsToggleRow
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraRadius
import com.sysatra.feature.profile.R

private val titleText: @Composable () -> Unit = {
    Text(stringResource(R.string.invite_poster_preview_title))
}

private val cancelIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = stringResource(com.sysatra.feature.common.R.string.common_cancel),
    )
}

private val shareText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.invite_poster_preview_share))
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FamilyInvitePosterPreviewSheet(
    familyName: String,
    inviteCode: String,
    onDismiss: () -> Unit,
    viewModel: FamilyInvitePosterPreviewViewModel = hiltViewModel(),
) {
    // Every view model call below gets this Context through the click lambdas.
    val context = LocalContext.current
    // The sheet recomposes on each new UiState, and collection pauses while the lifecycle is below
    // STARTED.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // The effect runs when it enters composition and runs again only if familyName or inviteCode
    // changes. Context is not a key, so a new Context alone does not reconfigure the view model.
    LaunchedEffect(familyName, inviteCode) {
        viewModel.configure(familyName, inviteCode, context)
    }
    // With usePlatformDefaultWidth off, the dialog can fill the screen. Taps outside do not
    // dismiss it, so the close button and back press are the only ways out, and both call
    // onDismiss.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnClickOutside = false,
        ),
    ) {
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            containerColor = SysaTraColors.background,
            topBar = {
                TopAppBar(
                    title = { Text(text = stringResource(R.string.invite_poster_preview_title)) },
                    navigationIcon = {
                        IconButton(onClick = onDismiss) {
                            // The close icon calls the same onDismiss as a back press, so the
                            // caller handles one dismissal path.
                            Icon(
                                imageVector = Icons.Default.Close,
                                contentDescription = stringResource(R.string.action_close),
                            )
                        }
                    },
                    actions = {
                        TextButton(
                            onClick = { viewModel.share(context) },
                            enabled = state.canShare,
                        ) {
                            // The enclosing button stays disabled until state.canShare is true.
                            // When enabled, it hands the current context to viewModel.share.
                            Text(text = stringResource(R.string.invite_poster_share))
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = SysaTraColors.background,
                    ),
                )
            },
        ) { innerPadding ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .background(SysaTraColors.background),
            ) {
                // The column scrolls so the fixed 420dp card plus the settings fit on short
                // screens. Padding comes after verticalScroll, so it belongs to the scrolled
                // content.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(24.dp),
                ) {
                    PosterPreviewCard(state = state)
                    Spacer(Modifier.height(20.dp))
                    SysaTraSettingsGroup(title = "") {
                        // The switch shows state.includePhotos and stores nothing locally. The new
                        // value goes to setIncludePhotos, so the switch only moves once the view
                        // model publishes new state.
                        SysaTraSettingsToggleRow(
                            title = stringResource(R.string.invite_poster_include_photos),
                            subtitle = stringResource(R.string.invite_poster_include_photos_hint),
                            isChecked = state.includePhotos,
                            onCheckedChange = { viewModel.setIncludePhotos(it, context) },
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = stringResource(R.string.invite_poster_photos_source),
                        style = MaterialTheme.typography.bodySmall,
                        color = SysaTraColors.textSecondary,
                        modifier = Modifier.padding(horizontal = 4.dp),
                    )
                    // Only the first true branch shows. The shuffle row wins whenever canShuffle
                    // is true. The no-photos note shows only if canShuffle is false, includePhotos
                    // is true and photoPoolCount is 0. Any other case, for example includePhotos
                    // false, shows neither.
                    when {
                        state.canShuffle -> {
                            Spacer(Modifier.height(8.dp))
                            SysaTraSettingsGroup(title = "") {
                                SysaTraSettingsRow(
                                    icon = "🔀",
                                    title = stringResource(R.string.invite_poster_shuffle),
                                    showChevron = false,
                                    onClick = { viewModel.shufflePhotos(context) },
                                )
                            }
                        }
                        state.includePhotos && state.photoPoolCount == 0 -> {
                            Spacer(Modifier.height(8.dp))
                            Text(
                                text = stringResource(R.string.invite_poster_no_photos),
                                style = MaterialTheme.typography.bodySmall,
                                color = SysaTraColors.textTertiary,
                                modifier = Modifier.padding(horizontal = 4.dp),
                            )
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    // The privacy note is always shown at the end of the scrolling column,
                    // whatever the photo settings are.
                    Text(
                        text = stringResource(R.string.invite_poster_privacy),
                        style = MaterialTheme.typography.labelSmall,
                        color = SysaTraColors.textTertiary,
                        modifier = Modifier.padding(horizontal = 4.dp),
                    )
                }
                // The overlay is the Box's last child, so it draws on top of the scrolling content
                // while a share is in progress.
                if (state.isSharing) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(color = SysaTraColors.primary)
                    }
                }
            }
        }
    }
}

/**
 * The card has a fixed 420dp height, and it is clipped and bordered with the same large-radius
 * shape so the border follows the corners.
 */
@Composable
private fun PosterPreviewCard(state: FamilyInvitePosterPreviewViewModel.UiState) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(420.dp)
            .clip(RoundedCornerShape(SysaTraRadius.lg.dp))
            .background(SysaTraColors.surface)
            .border(
                width = 1.dp,
                color = SysaTraColors.border,
                shape = RoundedCornerShape(SysaTraRadius.lg.dp),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Copying the property into a local val lets the when below smart-cast it to non-null
        // Bitmap.
        val bitmap = state.posterBitmap
        // The branch order means an existing bitmap stays visible even while isRendering is true.
        // The spinner appears only before any poster exists.
        when {
            bitmap != null -> PosterBitmapImage(bitmap)
            state.isRendering -> CircularProgressIndicator(color = SysaTraColors.primary)
            else -> Text(
                text = stringResource(R.string.invite_poster_preview_empty),
                style = MaterialTheme.typography.bodySmall,
                color = SysaTraColors.textTertiary,
            )
        }
    }
}

@Composable
private fun PosterBitmapImage(bitmap: Bitmap) {
    // Keyed on the Bitmap instance, so prepareToDraw and the conversion run once per new bitmap
    // rather than on every recomposition.
    val imageBitmap = remember(bitmap) {
        // prepareToDraw lets the platform build the bitmap's draw cache before its first draw.
        bitmap.prepareToDraw()
        bitmap.asImageBitmap()
    }
    // ContentScale.Fit keeps the poster's aspect ratio inside the card, less the 8dp padding. A
    // null contentDescription treats the image as decorative for accessibility.
    Image(
        bitmap = imageBitmap,
        contentDescription = null,
        contentScale = ContentScale.Fit,
        modifier = Modifier
            .fillMaxSize()
            .padding(8.dp)
            .clip(RoundedCornerShape(SysaTraRadius.md.dp)),
    )
}
