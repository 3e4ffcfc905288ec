package com.sysatra.feature.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.components.SysaTraSettingsDivider
import com.sysatra.core.design.components.SysaTraSettingsGroup
import com.sysatra.core.design.components.SysaTraSettingsRow
import com.sysatra.core.design.components.SysaTraSettingsToggleRow
import com.sysatra.core.design.theme.NestColors
import com.sysatra.core.design.theme.NestShapes
import com.sysatra.core.design.theme.NestTypography
import com.sysatra.core.model.FamilySummary
import com.sysatra.core.model.GroupMemberDto
import com.sysatra.core.model.GroupRole
import com.sysatra.feature.profile.invite.FamilyInviteShareService

/**
 * Family hub screen. It shows a failure card, a spinner, the create/join empty state or the full
 * family settings, depending on the loaded spec. Every destructive action goes through a
 * confirmation dialog held in local state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
@Suppress("LongMethod")
fun FamilyHomeScreen(
  onBack: () -> Unit,
  onOpenPrivacy: () -> Unit,
  onInvite: (String, String) -> Unit,
  modifier: Modifier = Modifier,
  viewModel: FamilyHomeViewModel = hiltViewModel(),
) {
  val uiState by viewModel.uiState.collectAsStateWithLifecycle()
  // These flags use plain remember, so open dialogs close after a configuration change.
  // renameValue below uses rememberSaveable and keeps its text.
  var showLeaveDialog by remember { mutableStateOf(false) }
  var showDissolveDialog by remember { mutableStateOf(false) }
  var showRenameDialog by remember { mutableStateOf(false) }
  var showResetDialog by remember { mutableStateOf(false) }
  var showTransferDialog by remember { mutableStateOf(false) }
  var selectedMember by remember { mutableStateOf<GroupMemberDto?>(null) }
  var showMemberActions by remember { mutableStateOf(false) }
  var showCreateDialog by remember { mutableStateOf(false) }
  var renameValue by rememberSaveable { mutableStateOf("") }
  val resources = LocalContext.current.resources

  Column(
    modifier = modifier.fillMaxSize(),
  ) {
    TopAppBar(
      title = {
        Text(
          text = stringResource(R.string.family_home_title),
          style = NestTypography.h2,
          color = NestColors.Fg1Dk,
        )
      },
      navigationIcon = {
        TextButton(onClick = onBack) {
          Text(
            text = stringResource(R.string.family_back),
            style = NestTypography.body,
            color = NestColors.Fg2Dk,
          )
        }
      },
      actions = {
        TextButton(onClick = onOpenPrivacy) {
          Text(
            text = stringResource(R.string.family_privacy),
            style = NestTypography.body,
            color = NestColors.Fg2Dk,
          )
        }
      },
      colors =
        TopAppBarDefaults.topAppBarColors(
          containerColor = NestColors.BgDk,
          scrollContainerColor = NestColors.BgDk,
          titleContentColor = NestColors.Fg1Dk,
        ),
    )

    val spec = uiState.familySpec

    when {
      // Failure is checked first, so a failed load shows the retry card even while a stale spec or
      // loading flag is present.
      spec is FamilySpec.LoadFailed -> {
        FamilyHomeLoadFailureCard(
          message = spec.message,
          onRetry = { viewModel.load() },
          modifier = Modifier.padding(20.dp).fillMaxWidth(),
        )
      }

      // The spinner appears only when nothing has loaded yet. Once a spec exists, a reload keeps
      // the current content on screen.
      uiState.isLoading && spec == null -> {
        Box(
          modifier =
            Modifier
              .fillMaxWidth()
              .padding(vertical = 80.dp),
          contentAlignment = Alignment.Center,
        ) {
          CircularProgressIndicator(color = NestColors.BrandDk)
        }
      }

      // A null spec after loading has finished is treated like NotInFamily, so the user can still
      // create or join.
      spec == null || spec is FamilySpec.NotInFamily -> {
        FamilyHomeEmptyState(
          onCreate = { showCreateDialog = true },
          onJoin = {
            openAppPage(
              context = resources,
              url = resources.getString(R.string.family_url_join_family),
            )
          },
          modifier =
            Modifier
              .fillMaxWidth(),
        )
      }

      spec is FamilySpec.Active -> {
        val summary = spec.summary
        val currentUid = uiState.currentUid
        // If the current uid is not among the members, meMember is null, and both isOwner and
        // canManage come out false.
        val meMember = spec.members.firstOrNull { it.uid == currentUid }
        val isOwner = meMember?.role == GroupRole.OWNER
        // Admins get the same management rows as owners. Only ownership transfer is gated on
        // isOwner.
        val canManage = meMember?.role == GroupRole.OWNER || meMember?.role == GroupRole.ADMIN
        val pendingCount = uiState.pendingRequests.size

        LazyColumn(
          modifier =
            Modifier
              .fillMaxSize()
              .padding(horizontal = 20.dp),
          contentPadding = androidx.compose.foundation.layout.PaddingValues(vertical = 20.dp),
        ) {
          item {
            FamilyIdentityCard(
              summary = spec.summary,
              memberCount = spec.members.size,
              isLoadingMembers = uiState.isLoadingMembers,
              viewModel = viewModel,
              modifier = Modifier.fillMaxWidth(),
            )

            Spacer(modifier = Modifier.height(24.dp))
            SysaTraSettingsGroup(
              modifier = Modifier.fillMaxWidth(),
            ) {
              // Slots come from summary.memberCount, while the identity card counts spec.members.
              // The two sources can differ while members are loading.
              val slots = FamilyInviteShareService.remainingInviteSlots(summary.memberCount)
              // The click lambda is keyed on summary, so a new invite code or name rebuilds it
              // instead of sending stale values to onInvite.
              SysaTraSettingsRow(
                icon = "＋",
                title = stringResource(R.string.family_invite),
                subtitle =
                  if (summary.inviteCode.isNotEmpty()) {
                    // The code and slot count appear only once an invite code exists. An empty
                    // code falls back to the "generate" subtitle.
                    stringResource(R.string.invite_poster_subtitle_with_code, summary.inviteCode, slots)
                  } else {
                    stringResource(R.string.invite_poster_subtitle_generate)
                  },
                showChevron = false,
                enabled = true,
                onClick = remember(onInvite, summary) { { onInvite(summary.inviteCode, summary.name) } },
              )

              if (canManage) {
                SysaTraSettingsDivider()
                SysaTraSettingsRow(
                  icon = "✏️",
                  title = stringResource(R.string.family_rename),
                  enabled = true,
                  onClick = remember { { showRenameDialog = true } },
                )
                SysaTraSettingsDivider()
                SysaTraSettingsToggleRow(
                  title = stringResource(R.string.family_require_approval),
                  description = stringResource(R.string.family_require_approval_hint),
                  checked = uiState.requireApproval,
                  onCheckedChange = remember(viewModel) { { viewModel.setRequireApproval(it) } },
                  enabled = true,
                )
              }
            }

            Spacer(modifier = Modifier.height(8.dp))
            SysaTraSettingsGroup(
              modifier = Modifier.fillMaxWidth(),
            ) {
              // uiState is a delegated local, so the remembered lambda reads the busy flag at
              // click time rather than the value from first composition.
              SysaTraSettingsToggleRow(
                title = stringResource(R.string.family_original_consent_toggle),
                description = stringResource(R.string.family_original_consent_hint),
                checked = uiState.autoOriginalConsentEnabled,
                onCheckedChange =
                  remember(viewModel) {
                    { checked ->
                      // Ignore toggles while a consent update is still in flight.
                      if (!uiState.isOriginalConsentBusy) {
                        viewModel.setAutoOriginalConsentEnabled(checked)
                      }
                    }
                  },
                enabled = true,
              )
            }

            Spacer(modifier = Modifier.height(8.dp))
            FamilyHomePrivacyEntryRow(
              onClick = onOpenPrivacy,
              modifier = Modifier.fillMaxWidth(),
            )

            // The pending-requests group is shown only to owners and admins, and only when at
            // least one request is waiting.
            if (canManage && pendingCount > 0) {
              Spacer(modifier = Modifier.height(8.dp))
              SysaTraSettingsGroup(
                modifier = Modifier.fillMaxWidth(),
              ) {
                pendingRequestsHeader(pendingCount)

                uiState.pendingRequests.forEach { request ->
                  FamilyJoinRequestRow(
                    request = request,
                    onApprove = remember(viewModel, request) { { viewModel.approveRequest(request.id) } },
                    onReject = remember(viewModel, request) { { viewModel.rejectRequest(request.id) } },
                  )
                }
              }
            }

            Spacer(modifier = Modifier.height(8.dp))
            FamilyMembersGroup(
              members = spec.members,
              uiState = uiState,
              canManage = canManage,
              onMemberClick =
                remember {
                  { member: GroupMemberDto ->
                    selectedMember = member
                    showMemberActions = true
                  }
                },
              modifier = Modifier.fillMaxWidth(),
            )

            Spacer(modifier = Modifier.height(8.dp))
            SysaTraSettingsGroup(
              modifier = Modifier.fillMaxWidth(),
            ) {
              // The transfer row and its divider are shown only to the owner. The reset and
              // dissolve rows below are shown to every member.
              if (isOwner) {
                SysaTraSettingsRow(
                  icon = "👑",
                  title = stringResource(R.string.family_transfer_owner),
                  subtitle = stringResource(R.string.family_transfer_owner_subtitle),
                  enabled = true,
                  onClick = remember { { showTransferDialog = true } },
                )
                SysaTraSettingsDivider()
              }

              SysaTraSettingsRow(
                icon = "🔄",
                title = stringResource(R.string.family_reset_invite),
                subtitle = stringResource(R.string.family_reset_invite_subtitle),
                enabled = true,
                onClick = remember { { showResetDialog = true } },
              )

              SysaTraSettingsDivider()
              SysaTraSettingsRow(
                icon = "💥",
                title = stringResource(R.string.family_dissolve),
                subtitle = stringResource(R.string.family_dissolve_subtitle),
                enabled = true,
                onClick = remember { { showDissolveDialog = true } },
              )
            }

            Spacer(modifier = Modifier.height(8.dp))
            SysaTraSettingsGroup(
              modifier = Modifier.fillMaxWidth(),
            ) {
              SysaTraSettingsRow(
                icon = "🚪",
                title = stringResource(R.string.family_leave),
                showChevron = false,
                enabled = true,
                onClick = remember { { showLeaveDialog = true } },
              )
            }
          }
        }
      }
    }
  }

  if (showLeaveDialog) {
    AlertDialog(
      onDismissRequest = { showLeaveDialog = false },
      shape = NestShapes.Card,
      containerColor = NestColors.Surface1Dk,
      titleContentColor = NestColors.Fg1Dk,
      textContentColor = NestColors.Fg2Dk,
      title = { Text(stringResource(R.string.family_leave)) },
      confirmButton = {
        TextButton(
          onClick =
            remember(viewModel, onBack) {
              {
                // The flag is cleared before the call so the dialog does not recompose open.
                // onBack is handed to the view model rather than called here.
                showLeaveDialog = false
                viewModel.leaveFamily(onBack)
              }
            },
        ) {
          Text(stringResource(R.string.family_leave_confirm_action), color = NestColors.Error)
        }
      },
      dismissButton = {
        TextButton(
          onClick = remember { { showLeaveDialog = false } },
        ) {
          Text(stringResource(R.string.family_leave_cancel), color = NestColors.Fg3Dk)
        }
      },
    )
  }

  if (showDissolveDialog) {
    AlertDialog(
      onDismissRequest = { showDissolveDialog = false },
      shape = NestShapes.Card,
      containerColor = NestColors.Surface1Dk,
      titleContentColor = NestColors.Fg1Dk,
      textContentColor = NestColors.Fg2Dk,
      title = { Text(stringResource(R.string.family_dissolve_confirm)) },
      text = { Text(stringResource(R.string.family_dissolve_confirm_body)) },
      confirmButton = {
        TextButton(
          onClick = {
            showDissolveDialog = false
            viewModel.dissolveFamily(onBack)
          },
        ) {
          Text(stringResource(R.string.family_dissolve_confirm_action), color = NestColors.Error)
        }
      },
      dismissButton = {
        TextButton(onClick = { showDissolveDialog = false }) {
          Text(stringResource(R.string.family_rename_cancel), color = NestColors.Fg3Dk)
        }
      },
    )
  }

  if (showCreateDialog) {
    CreateFamilyDialog(
      onDismiss = { showCreateDialog = false },
      onCreate = { name ->
        showCreateDialog = false
        viewModel.createFamily(name)
      },
    )
  }

  // The dialog starts from whatever renameValue holds. It begins empty, not with the current
  // family name, and keeps edits between openings.
  if (showRenameDialog) {
    RenameFamilyDialog(
      initialName = renameValue,
      onNameChange = { renameValue = it },
      onDismiss = { showRenameDialog = false },
      onRename = { name ->
        showRenameDialog = false
        viewModel.renameFamily(name)
      },
    )
  }
}

/**
 * Header card with the family name, member count, creation time, attribution status and a refresh
 * action.
 */
@Composable
@Suppress("ViewModelConstructorInComposable")
internal fun FamilyIdentityCard(
  summary: FamilySummary,
  memberCount: Int,
  isLoadingMembers: Boolean,
  viewModel: FamilyHomeViewModel,
  modifier: Modifier = Modifier,
) {
  Surface(
    modifier = modifier,
    color = NestColors.Surface1Dk,
    shape = NestShapes.Card,
    border =
      androidx.compose.foundation.BorderStroke(
        1.dp,
        NestColors.Card2BgDk.copy(alpha = 0.6f),
      ),
    tonalElevation = 0.dp,
  ) {
    Column(
      modifier =
        Modifier
          .fillMaxWidth()
          .padding(20.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      Text(
        text = summary.name,
        style = NestTypography.h2,
        color = NestColors.Fg1Dk,
      )
      Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
          text =
            if (isLoadingMembers) {
              stringResource(R.string.family_loading_members)
            } else {
              stringResource(R.string.family_member_count, memberCount)
            },
          style = NestTypography.micro,
          color = NestColors.Fg3Dk,
        )
        Text(
          text = stringResource(R.string.family_home_created_ago, summary.createdAt?.let { it } ?: "—"),
          style = NestTypography.micro,
          color = NestColors.Fg3Dk,
        )
      }
      // A needed attribution takes precedence. A null or blank ownerBoundBy with no attribution
      // needed shows neither line.
      if (summary.needsAdultAttribution) {
        Text(
          text = stringResource(R.string.family_home_needs_attribution),
          style = NestTypography.caption,
          color = NestColors.Warning,
        )
      } else if (summary.ownerBoundBy?.isNotBlank() == true) {
        Text(
          text = stringResource(R.string.family_home_attribution_ready, summary.ownerBoundBy ?: ""),
          style = NestTypography.caption,
          color = NestColors.Success,
        )
      }

      TextButton(onClick = { viewModel.refresh() }) {
        Text(stringResource(R.string.family_home_refresh), style = NestTypography.micro, color = NestColors.BrandDk)
      }
    }
  }
}

@Composable
private fun FamilyMembersGroup(
  members: List<GroupMemberDto>,
  uiState: FamilyHomeUiState,
  canManage: Boolean,
  onMemberClick: (GroupMemberDto) -> Unit,
  modifier: Modifier = Modifier,
) {
  SysaTraSettingsGroup(
    modifier = modifier,
  ) {
    membersHeader()

    members.forEach { member ->
      val isMe = member.uid == uiState.currentUid
      val busy = member.uid in uiState.busyMemberUids
      val name =
        when {
          // A blank display name falls back to the uid, cut to its first 8 characters. For
          // example, "abcdef123456" becomes "abcdef12".
          member.displayName.isNotBlank() -> member.displayName
          member.uid.length > 8 -> member.uid.take(8)
          else -> member.uid
        }
      val shareHintLabel =
        when {
          // The user's own row never gets a share badge, and a blank hint gives no badge either. A
          // hint starting with "familyPhotos" gives the photos label, and any other non-blank hint
          // gives the combined label.
          isMe ||
            member.shareHint.isBlank() ->
            null

          member.shareHint.startsWith("familyPhotos") ->
            stringResource(R.string.upload_share_photos)

          else -> stringResource(R.string.upload_share_both)
        }
      // Busy members are disabled while an action on them runs.
      SysaTraSettingsRow(
        icon = if (isMe) "👑" else "🐥",
        title = name,
        subtitle = null,
        badge = shareHintLabel,
        enabled = !busy,
        onClick =
          if (canManage && !isMe) {
            { onMemberClick(member) }
          } else {
            // Non-managers and the user's own row get no click handler, so member actions can only
            // be opened for other members by an owner or admin.
            null
          },
        modifier = Modifier.fillMaxWidth(),
      )
    }
  }
}

/**
 * Header row for join requests, with the pending count shown as its badge text.
 */
@Composable
internal fun pendingRequestsHeader(
  pendingCount: Int,
) {
  SysaTraSettingsRow(
    icon = "📥",
    title = stringResource(R.string.family_pending_title),
    badge = pendingCount.toString(),
    modifier = Modifier.fillMaxWidth(),
  )
}

@Composable
internal fun membersHeader() {
  SysaTraSettingsRow(
    icon = "👥",
    title = stringResource(R.string.family_members_title),
    onClick = null,
    modifier = Modifier.fillMaxWidth(),
  )
}
