/*
 * Shows the user's groups and lets them create a group in a dialog or join one through an
 * invite-code sheet. Group list, loading flag, notices and the membership-upgrade flag come from
 * GroupsHubViewModel, while the join flow runs on AlbumsViewModel's join-invite state. Remembered
 * local flags decide which dialog or sheet is open. A `when` on the collected state picks a
 * spinner, the empty state or the list, and notices are overlaid at the bottom. A successful join
 * closes the sheet, refreshes the groups and hands the albums toast to the group model so it
 * appears here.
 */
package com.sysatra.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.sysatra.core.design.components.SysaTraSettingsDivider
import com.sysatra.core.design.components.SysaTraSettingsGroup
import com.sysatra.core.design.components.SysaTraSettingsRow
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.design.theme.SysaTraSecondaryOutlinedButton
import com.sysatra.feature.albums.AlbumsViewModel
import com.sysatra.feature.albums.JoinAlbumByCodeSheet
import com.sysatra.feature.albums.JoinInvitePurpose
import com.sysatra.feature.albums.albumsErrorText
import com.sysatra.feature.albums.albumsToastText

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupsHubScreen(
    onNavigateBack: () -> Unit,
    onNavigateToGroup: (String) -> Unit,
    onNavigateToMembership: () -> Unit,
    onNavigateToAlbum: (albumId: String, groupId: String?) -> Unit,
    model: GroupsHubViewModel = hiltViewModel(),
    albumsModel: AlbumsViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so state
    // emitted in the background is picked up on return.
    val uiState by model.uiState.collectAsStateWithLifecycle()
    val albumsState by albumsModel.uiState.collectAsStateWithLifecycle()
    // These flags and the typed name live in plain remember, so they reset whenever this
    // composable leaves composition.
    var showCreate by remember { mutableStateOf(false) }
    var showJoin by remember { mutableStateOf(false) }
    var groupName by remember { mutableStateOf("") }
    val hasGroups = uiState.groups.isNotEmpty()
    // Requiring loading to be finished keeps the empty state from flashing during a fetch: empty
    // list and loading gives the spinner, empty list and not loading gives the empty state, and a
    // non-empty list stays visible while a refresh runs.
    val showEmpty = !hasGroups && !uiState.isLoading
    val lifecycleOwner = LocalLifecycleOwner.current
    // Reload the groups each time the screen resumes.
    DisposableEffect(lifecycleOwner) {
        // ON_RESUME also fires on the first resume, and again after returning from a group, album
        // or membership screen, so changes made there show up.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                model.refresh()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer stops refreshes after the screen leaves composition, and keying on
        // lifecycleOwner re-registers it if the owner changes.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // The upgrade prompt replaces the create dialog.
    LaunchedEffect(uiState.showMembershipUpgrade) {
        // The effect reruns whenever the flag changes but acts only when it turns true.
        if (uiState.showMembershipUpgrade) {
            showCreate = false
        }
    }
    Scaffold(
        containerColor = SysaTraColors.background,
        topBar = {
            TopAppBar(
                title = { Text("🏠") },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) { Icon(Icons.Default.ArrowBack, contentDescription = null) }
                },
                actions = {
                    if (!showEmpty) {
                        // Clearing the join invite first keeps a previous attempt's code, result
                        // or error out of the freshly opened sheet. These header actions are
                        // hidden in the empty state, which has its own create and join buttons.
                        TextButton(
                            onClick = {
                                albumsModel.resetJoinInvite()
                                showJoin = true
                            },
                        ) { Text("+") }
                        TextButton(onClick = { showCreate = true }) { Text("+") }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SysaTraColors.background),
            )
        },
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(SysaTraColors.background),
            contentAlignment = Alignment.TopStart,
        ) {
            // Branch order matters: the spinner case is checked before showEmpty, and any
            // non-empty list falls to the else branch even while loading.
            when {
                uiState.isLoading && uiState.groups.isEmpty() -> {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                }
                showEmpty -> {
                    GroupsHubEmptyState(
                        onCreate = { showCreate = true },
                        onJoin = {
                            albumsModel.resetJoinInvite()
                            showJoin = true
                        },
                        modifier = Modifier.align(Alignment.Center),
                    )
                }
                else -> {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(bottom = 24.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        SysaTraSettingsGroup("") {
                            // A divider goes before every row except the first, so three groups
                            // give two dividers.
                            uiState.groups.forEachIndexed { index, dto ->
                                if (index > 0) {
                                    SysaTraSettingsDivider()
                                }
                                // The subtitle formats the member count and invite code into one
                                // string resource, and a tap passes the group id up for
                                // navigation.
                                SysaTraSettingsRow(
                                    icon = "👥",
                                    title = dto.name,
                                    subtitle = stringResource(R.string.groups_member_line, dto.memberCount, dto.inviteCode),
                                    onClick = { onNavigateToGroup(dto.id) },
                                )
                            }
                        }
                    }
                }
            }
            // Box draws children in order, so if both this notice and the join toast are set, the
            // toast is drawn over it at the same bottom position.
            uiState.notice?.let { notice ->
                Text(
                    text = groupsHubNoticeText(notice),
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(16.dp),
                    color = SysaTraColors.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The join notice carries an albums toast value, so it is rendered with the albums
            // text mapper rather than groupsHubNoticeText.
            uiState.joinNotice?.let { toast ->
                Surface(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(16.dp),
                    shape = RoundedCornerShape(999.dp),
                    color = SysaTraColors.surface,
                    shadowElevation = 2.dp,
                    border = null,
                ) {
                    Text(
                        text = albumsToastText(toast),
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = SysaTraColors.textPrimary,
                    )
                }
            }
        }
    }

    // OK is enabled only when the trimmed name is non-empty, so "   " keeps it disabled, but the
    // untrimmed text is passed to createGroup. The dialog closes and the name clears only when
    // createGroup invokes the callback. Tapping outside closes it without clearing, so the typed
    // name reappears next time.
    if (showCreate) {
        AlertDialog(
            onDismissRequest = { showCreate = false },
            confirmButton = {
                TextButton(
                    enabled = groupName.trim().isNotEmpty(),
                    onClick = { model.createGroup(groupName) { groupName = ""; showCreate = false } },
                ) { Text("OK") }
            },
            dismissButton = {
                TextButton(onClick = { groupName = ""; showCreate = false }) { Text("Cancel") }
            },
            title = { Text("New group") },
            text = {
                Column {
                    Text(
                        text = stringResource(R.string.groups_hub_create_hint),
                        style = MaterialTheme.typography.bodySmall,
                        color = SysaTraColors.textSecondary,
                    )
                    Spacer(Modifier.height(12.dp))
                    OutlinedTextField(
                        value = groupName,
                        onValueChange = { groupName = it },
                        label = { Text("Name") },
                        singleLine = true,
                    )
                }
            },
        )
    }

    if (uiState.showMembershipUpgrade) {
        // The body reuses the current notice text and is empty when no notice is set. Every exit
        // clears the flag through the model, and OK then navigates to membership.
        AlertDialog(
            onDismissRequest = { model.dismissMembershipUpgrade() },
            confirmButton = {
                TextButton(
                    onClick = {
                        model.dismissMembershipUpgrade()
                        onNavigateToMembership()
                    },
                ) { Text("OK") }
            },
            dismissButton = {
                TextButton(onClick = { model.dismissMembershipUpgrade() }) { Text("Cancel") }
            },
            title = { Text("Upgrade") },
            text = {
                Text(text = uiState.notice?.let { groupsHubNoticeText(it) } ?: "")
            },
        )
    }

    if (showJoin) {
        // The sheet cannot be dismissed while a join request is in progress, and it opens with no
        // prefilled code.
        JoinAlbumByCodeSheet(
            invite = albumsState.joinInvite,
            dismissible = !albumsState.isJoiningAlbum,
            initialCode = null,
            onDismiss = {
                albumsModel.resetJoinInvite()
                showJoin = false
            },
            onResolve = { code ->
                albumsModel.resolveJoinInvite(code) { album ->
                    showJoin = false
                    // The album's familyId is passed as the group id for navigation and may be
                    // null.
                    onNavigateToAlbum(album.id, album.familyId)
                }
            },
            onApplyFamily = { message ->
                albumsModel.applyJoinInvite(message) {
                    // The toast is read from the albums state at callback time, before the sheet
                    // closes and the groups reload, and is then handed to the group model so it
                    // shows as this screen's join notice.
                    val toast = albumsModel.uiState.value.toast
                    showJoin = false
                    model.refresh()
                    model.surfaceJoinNotice(toast)
                }
            },
            onCancelPending = albumsModel::cancelPendingJoinInvite,
            onClearError = albumsModel::clearJoinInviteError,
            joinPurpose = JoinInvitePurpose.GroupOnly,
        )
    }
}

/**
 * Centered column shown when loading has finished with no groups, spacing icon, title, explanation
 * and two buttons 16dp apart.
 */
@Composable
private fun GroupsHubEmptyState(
    onCreate: () -> Unit,
    onJoin: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = Icons.Outlined.Groups,
            contentDescription = null,
            modifier = Modifier.size(56.dp),
            tint = SysaTraColors.primary,
        )
        Text(
            text = stringResource(R.string.groups_hub_empty_title),
            style = MaterialTheme.typography.titleLarge,
            color = SysaTraColors.textPrimary,
        )
        Text(
            text = stringResource(R.string.groups_hub_empty),
            style = MaterialTheme.typography.bodySmall,
            color = SysaTraColors.textSecondary,
            textAlign = TextAlign.Center,
        )
        // Each button just forwards to the caller's callback, which opens the matching dialog or
        // sheet.
        SysaTraPrimaryButton(onClick = onCreate) { Text("Create") }
        SysaTraSecondaryOutlinedButton(onClick = onJoin) { Text("Join") }
    }
}

/**
 * Composable because stringResource needs composition; maps each notice case to display text for
 * both the bottom notice and the upgrade dialog.
 */
@Composable
private fun groupsHubNoticeText(notice: GroupsHubNotice): String = when (notice) {
    GroupsHubNotice.LoadFailed -> stringResource(R.string.profile_load_failed)
    GroupsHubNotice.CreateFailed -> stringResource(R.string.profile_action_failed)
    is GroupsHubNotice.QuotaExceeded -> {
        val tier = notice.tierDisplayName
        val max = notice.max
        // The detailed quota message is used only with a non-blank tier name and a positive max;
        // for example tier "Plus" with max 3 gives the detail text, while max 0, null or a blank
        // tier falls back to the generic message.
        if (tier.isNullOrBlank() || max == null || max <= 0) {
            stringResource(R.string.groups_hub_quota_exceeded)
        } else {
            stringResource(R.string.groups_hub_quota_exceeded_detail, tier, max)
        }
    }
}
