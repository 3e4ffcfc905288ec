/*
 * Builds the family home page in Jetpack Compose. FamilyHomeScreen collects FamilyHomeUiState from
 * FamilyHomeViewModel, asks for a refresh on entry, and picks one of four bodies: a load-failure
 * card, a spinner, an empty state with create and join, or the full family page. Rows on the page
 * only raise local remembered flags. Dialogs and sheets drawn after the main column watch those
 * flags, clear them first and then call the matching view-model action, such as leaveFamily,
 * renameFamily or transferOwnership. FamilyHomeContent draws a related layout from a State and
 * MutableState flags that its caller owns, and the small helpers around it read or write those
 * flags.
 */
package com.sysatra.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.components.SysaTraSectionLabel
import com.sysatra.core.design.components.SysaTraSettingsDivider
import com.sysatra.core.design.components.SysaTraSettingsGroup
import com.sysatra.core.design.components.SysaTraSettingsRow
import com.sysatra.core.design.components.SysaTraSettingsToggleRow
import com.sysatra.core.design.theme.NestColors
import com.sysatra.core.design.theme.NestShapes
import com.sysatra.core.design.theme.NestTypography
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.design.theme.SysaTraRadius
import com.sysatra.core.design.theme.SysaTraSecondaryOutlinedButton
import com.sysatra.core.design.theme.SysaTraTypography
import com.sysatra.core.model.FamilyJoinRequestDto
import com.sysatra.core.model.FamilySummary
import com.sysatra.core.model.GroupMemberDto
import com.sysatra.feature.profile.invite.FamilyInviteShareService
import com.sysatra.feature.shared.FamilyPendingJoinLogic

/**
 * Each readFlagN/writeFlagN pair reads or writes the value of whichever MutableState<Boolean> the
 * caller passes. All seven pairs have the same body, so the number does not tie a pair to any
 * particular flag. That depends only on the state object handed in.
 */
private fun readFlag1(state: MutableState<Boolean>) = state.value

private fun writeFlag1(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag2(state: MutableState<Boolean>) = state.value

private fun writeFlag2(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag3(state: MutableState<Boolean>) = state.value

private fun writeFlag3(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag4(state: MutableState<Boolean>) = state.value

private fun writeFlag4(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag5(state: MutableState<Boolean>) = state.value

private fun writeFlag5(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Returns the member currently held in the selection state, or null when nothing is selected.
 */
private fun readSelectedMember(state: MutableState<GroupMemberDto?>) = state.value

private fun readFlag6(state: MutableState<Boolean>) = state.value

private fun writeFlag6(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag7(state: MutableState<Boolean>) = state.value

private fun writeFlag7(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Forwards only the request id, so approval depends on dto.id alone and on nothing else in the
 * request.
 */
private fun onApproveRequest(model: FamilyHomeViewModel, dto: FamilyJoinRequestDto) {
    model.approveRequest(dto.id)
}

/**
 * Decline is routed to rejectRequest, again passing only the request id.
 */
private fun onDeclineRequest(model: FamilyHomeViewModel, dto: FamilyJoinRequestDto) {
    model.rejectRequest(dto.id)
}

/** Selects [member] and opens the member sheet. */
private fun onMemberSelected(
    selectedMember: MutableState<GroupMemberDto?>,
    showMemberSheet: MutableState<Boolean>,
    member: GroupMemberDto,
) {
    // The member is stored before the sheet flag is raised, so a sheet that reads both finds the
    // member already in place.
    selectedMember.value = member
    showMemberSheet.value = true
}

/**
 * Top bar with a fixed title and a text glyph as the back button, which calls onBackClick. Its
 * container colour is SysaTraColors.background, the same colour the scrolling column paints.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FamilyTopBar(onBackClick: () -> Unit) {
  TopAppBar(
      title = { Text("家庭", fontWeight = FontWeight.ExtraBold) },
      navigationIcon = { IconButton(onClick = onBackClick) { Text("‹", fontWeight = FontWeight.Bold) } },
      colors = TopAppBarDefaults.topAppBarColors(containerColor = SysaTraColors.background))
}

/**
 * Stateless page body. Every dialog flag arrives as a MutableState owned by the caller, so this
 * function and its sections only raise flags, and the caller decides what opens. It reads the ui
 * state from the State it is given and sends actions straight to model.
 */
@Composable
private fun FamilyHomeContent(
    state: State<FamilyHomeUiState>,
    model: FamilyHomeViewModel,
    isOwner: Boolean,
    showAccount: Boolean,
    canTransfer: Boolean,
    innerPadding: PaddingValues,
    onShare: (family: FamilySummary, isOwner: Boolean) -> Unit,
    showShareSheet: MutableState<Boolean>,
    selectedMember: MutableState<GroupMemberDto?>,
    showMemberSheet: MutableState<Boolean>,
    showTransferDialog: MutableState<Boolean>,
    showLeaveDialog: MutableState<Boolean>,
    showDisbandDialog: MutableState<Boolean>,
    showDeleteAccountDialog: MutableState<Boolean>,
) {
    // Reading state.value here subscribes this composable to the state, and the whole body then
    // works from one consistent snapshot.
    val ui = state.value

    when {
        // The spinner replaces the page only while a load is running and no family has arrived
        // yet. A reload with a family present falls through and keeps the content.
        ui.isLoading && ui.family == null -> {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CircularProgressIndicator(modifier = Modifier.padding(48.dp))
            }
        }

        else -> {
            // If loading has finished and there is still no family, this returns early and draws
            // nothing at all. For example, isLoading=false with family=null gives an empty area
            // instead of an empty state.
            val nonNullFamily = ui.family ?: return
            // Pending requests are shown to the owner, or when any member has the admin role
            val isOwnerOrAdmin =
                isOwner || ui.members.any { it.role == "admin" }

            // Modifier order matters here. innerPadding sits outside the scroll, so the bar area
            // never scrolls. The background and the 24dp bottom padding sit inside it, so the last
            // section can scroll clear of the screen edge.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .verticalScroll(rememberScrollState())
                    .background(color = SysaTraColors.background)
                    .padding(bottom = 24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Group header: name + member count subtitle
                Column(
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Long family names wrap to at most two lines and are then cut with an
                    // ellipsis.
                    Text(
                        text = nonNullFamily.name,
                        style = MaterialTheme.typography.headlineMedium,
                        color = SysaTraColors.textPrimary,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The subtitle count comes from nonNullFamily.memberCount, while the members
                    // header below uses ui.members.size. The two numbers can differ when the list
                    // and the summary disagree.
                    Text(
                        text = stringResource(
                            R.string.groups_member_count_line,
                            nonNullFamily.memberCount,
                        ),
                        style = MaterialTheme.typography.labelMedium,
                        color = SysaTraColors.textSecondary,
                    )
                }

                Spacer(Modifier.height(16.dp))

                // The first group has an empty header string, so only its rows show.
                SysaTraSettingsGroup(header = "") {
                    // The actions section receives the whole State and the share-sheet flag, so it
                    // can read fresh values and open the sheet itself.
                    FamilyActionsSection(
                        family = nonNullFamily,
                        onShare = onShare,
                        isOwner = isOwner,
                        model = model,
                        showShareSheet = showShareSheet,
                        state = state,
                    )
                }

                Spacer(Modifier.height(20.dp))

                // Consent section - own settings group
                SysaTraSettingsGroup(header = stringResource(R.string.family_original_consent_section)) {
                    // Consent rows live in their own group. The footer text below sits outside the
                    // group, under it.
                    ConsentSection(state = state, model = model)
                }
                Text(
                    text = stringResource(R.string.family_original_consent_footer),
                    style = MaterialTheme.typography.labelSmall,
                    color = SysaTraColors.textTertiary,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                )

                // Pending requests section
                if (isOwnerOrAdmin && ui.pendingRequests.isNotEmpty()) {
                    // This spacer sits inside the condition, so no extra gap appears when the
                    // section is hidden.
                    Spacer(Modifier.height(20.dp))
                    SysaTraSectionLabel(
                        text = stringResource(R.string.family_pending_section),
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 0.dp),
                    )
                    Column(
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 0.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Each request gets approve and decline lambdas remembered on (model,
                        // dto). A card keeps the same callbacks across recompositions until its
                        // request object or the model changes.
                        ui.pendingRequests.forEach { dto ->
                            val onApprove = remember(model, dto) {
                                { onApproveRequest(model, dto) }
                            }
                            val onDecline = remember(model, dto) {
                                { onDeclineRequest(model, dto) }
                            }
                            FamilyPendingJoinRequestCard(
                                dto = dto,
                                onPrimary = onApprove,
                                onSecondary = onDecline,
                            )
                        }
                    }
                }

                // This gap is always drawn, whether or not the pending section appeared above it.
                Spacer(Modifier.height(20.dp))

                // Members grid header
                SysaTraSectionLabel(
                    text = stringResource(
                        R.string.family_members_section,
                        ui.members.size,
                    ),
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 0.dp),
                )

                // Members grid
                val members = ui.members
                // The family's ownerId is passed to the grid as creatorUserId, which is used to
                // decide the owner chip in each cell.
                val ownerId = nonNullFamily.ownerId
                // remember has no keys, so the lambda keeps the selectedMember and showMemberSheet
                // objects from the first composition. Callers must keep passing the same
                // MutableState instances for taps to reach the right flags.
                val onMemberClick = remember {
                    { member: GroupMemberDto -> onMemberSelected(selectedMember, showMemberSheet, member) }
                }
                // Every member is tappable here, whatever the viewer's role. Role limits are
                // applied only by whoever reacts to the selection.
                FamilyMemberGrid(
                    members = members,
                    creatorUserId = ownerId,
                    onMemberTap = onMemberClick,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 0.dp),
                )

                // Management section (owner only) - own settings group
                if (isOwner) {
                    // Only the owner sees management. canTransfer is passed through, and the
                    // section gets the three dialog flags it may raise.
                    Spacer(Modifier.height(20.dp))
                    SysaTraSettingsGroup(header = stringResource(R.string.family_management_section)) {
                        ManagementSection(
                            canTransfer = canTransfer,
                            showTransferDialog = showTransferDialog,
                            showLeaveDialog = showLeaveDialog,
                            showDisbandDialog = showDisbandDialog,
                        )
                    }
                }

                // Account section - own settings group
                if (showAccount) {
                    // The account group depends on the caller's showAccount flag and not on any
                    // role.
                    Spacer(Modifier.height(20.dp))
                    SysaTraSettingsGroup(header = stringResource(R.string.family_account_section)) {
                        AccountSection(showDeleteAccountDialog = showDeleteAccountDialog)
                    }
                }

                // Here a failed action adds an error line at the bottom while keeping the page.
                // This differs from FamilyHomeScreen, where a failure with no family replaces the
                // whole body.
                if (ui.actionFailed) {
                    Text(
                        text = stringResource(R.string.profile_action_failed),
                        modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
                        style = MaterialTheme.typography.labelSmall,
                        color = SysaTraColors.error,
                    )
                }
            }
        }
    }
}

/**
 * Screen entry point. onFamilyLeft defaults to onBack, so leaving or dissolving navigates back
 * unless a caller supplies something else. The view model comes from Hilt and is scoped by
 * hiltViewModel to the current navigation entry.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
@Suppress("LongMethod")
fun FamilyHomeScreen(
  onBack: () -> Unit,
  onOpenPrivacy: () -> Unit,
  onInvite: (familyName: String, inviteCode: String) -> Unit,
  onFamilyLeft: () -> Unit = onBack,
  modifier: Modifier = Modifier,
  viewModel: FamilyHomeViewModel = hiltViewModel(),
) {
  // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, and the
  // screen redraws each time the flow emits.
  val uiState by viewModel.uiState.collectAsStateWithLifecycle()
  // These flags use plain remember, not rememberSaveable, so any open dialog or sheet closes when
  // the activity is recreated.
  var showLeaveDialog by remember { mutableStateOf(false) }
  var showDissolveDialog by remember { mutableStateOf(false) }
  var showRenameDialog by remember { mutableStateOf(false) }
  var showResetDialog by remember { mutableStateOf(false) }
  var showTransferDialog by remember { mutableStateOf(false) }
  // The member picked for the action dialog. It is null whenever that dialog is closed through
  // closeMemberActions.
  var selectedMember by remember { mutableStateOf<GroupMemberDto?>(null) }
  var showMemberActions by remember { mutableStateOf(false) }
  var showCreateDialog by remember { mutableStateOf(false) }
  // Unlike the flags, the rename text survives recreation. RenameFamilyDialog reports edits
  // through onNameChange and gets the text back as initialName.
  var renameValue by rememberSaveable { mutableStateOf("") }
  // The context is needed both to read the join URL resource and to hand to openAppPage.
  val context = LocalContext.current

  // Keyed on Unit, so the family loads once each time the screen enters composition.
  LaunchedEffect(Unit) { viewModel.refresh() }

  // The bar and the chosen body stack in this column. The dialogs declared after it sit outside
  // the column and overlay the screen.
  Column(
    modifier = modifier.fillMaxSize(),
  ) {
    // The back and privacy actions are plain text buttons, so their colours come from the Text
    // colours given inside them.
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
          scrolledContainerColor = NestColors.BgDk,
          titleContentColor = NestColors.Fg1Dk,
        ),
    )

    // Copying family into a local val lets the else branch smart-cast it to non-null, which a read
    // through the delegated uiState could not.
    val family = uiState.family

    when {
      // Failure is checked first, so a failed load with no family to show gives the retry card even
      // while the loading flag is present.
      uiState.actionFailed && family == null -> {
        // Retry calls the same refresh that runs on entry.
        FamilyHomeLoadFailureCard(
          message = stringResource(R.string.family_load_failed),
          onRetry = { viewModel.refresh() },
          modifier = Modifier.padding(20.dp).fillMaxWidth(),
        )
      }

      // The spinner appears only when nothing has loaded yet. Once a family exists, a reload keeps
      // the current content on screen.
      uiState.isLoading && family == null -> {
        // The box only centres the spinner, with 80dp of vertical padding to keep it off the top
        // bar.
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

      // No family after loading has finished means the user is in none, so the user can still
      // create or join.
      family == null -> {
        // Create opens the local create dialog. Join opens the URL stored in the
        // family_url_join_family resource through openAppPage, without any view-model call.
        FamilyHomeEmptyState(
          onCreate = { showCreateDialog = true },
          onJoin = {
            openAppPage(
              context = context,
              url = context.getString(R.string.family_url_join_family),
            )
          },
          modifier =
            Modifier
              .fillMaxWidth(),
        )
      }

      else -> {
        // The viewer's role is found by matching currentUserId against the members list. For
        // example, members [u1 owner, u2 admin] with currentUserId u2 gives isOwner false and
        // canManage true. If the viewer is not in the list, both are false and every management
        // row is hidden.
        val summary = family
        val currentUid = uiState.currentUserId
        val meMember = uiState.members.firstOrNull { it.userId == currentUid }
        val isOwner = meMember?.role == "owner"
        val canManage = meMember?.role == "owner" || meMember?.role == "admin"
        // The count drives both the visibility of the pending group and its header badge.
        val pendingCount = uiState.pendingRequests.size

        // All content is one item, so it is composed and scrolled as a single block rather than
        // lazily row by row.
        LazyColumn(
          modifier =
            Modifier
              .fillMaxSize()
              .padding(horizontal = 20.dp),
          contentPadding = androidx.compose.foundation.layout.PaddingValues(vertical = 20.dp),
        ) {
          item {
            // The card is given the members-list size and the general loading flag. During a
            // refresh it shows the loading text even though the family is already on screen.
            FamilyIdentityCard(
              summary = summary,
              memberCount = uiState.members.size,
              isLoadingMembers = uiState.isLoading,
              viewModel = viewModel,
              modifier = Modifier.fillMaxWidth(),
            )

            Spacer(modifier = Modifier.height(24.dp))
            // Group of invite, rename and approval rows. Rename and approval appear only for
            // owners and admins.
            SysaTraSettingsGroup(
              modifier = Modifier.fillMaxWidth(),
            ) {
              // Slots come from summary.memberCount, while the identity card counts uiState.members.
              // The two sources can differ while members are loading.
              val slots = FamilyInviteShareService.remainingInviteSlots(summary.memberCount)
              // With a non-empty invite code, the subtitle shows that code and the slot count;
              // otherwise it shows the generate prompt. The click passes the current name and code
              // to onInvite, and the lambda is rebuilt whenever onInvite or summary changes.
              SysaTraSettingsRow(
                icon = "＋",
                title = stringResource(R.string.family_invite),
                subtitle =
                  if (summary.inviteCode.isNotEmpty()) {
                    stringResource(R.string.invite_poster_subtitle_with_code, summary.inviteCode, slots)
                  } else {
                    stringResource(R.string.invite_poster_subtitle_generate)
                  },
                showChevron = false,
                enabled = true,
                onClick = remember(onInvite, summary) { { onInvite(summary.name, summary.inviteCode) } },
              )

              // Rename and the approval toggle share the canManage check, so owners and admins see
              // both and plain members see neither.
              if (canManage) {
                SysaTraSettingsDivider()
                // The unkeyed remember is enough here, because the lambda writes a remembered
                // delegate whose state object never changes.
                SysaTraSettingsRow(
                  icon = "✏️",
                  title = stringResource(R.string.family_rename),
                  enabled = true,
                  onClick = remember { { showRenameDialog = true } },
                )
                SysaTraSettingsDivider()
                // checked always mirrors uiState.requireApproval. A tap only asks the view model,
                // and the switch moves once a new state arrives.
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
              // The remembered lambda captures the uiState delegate, not a copy of its value. The
              // busy check therefore reads the latest state at tap time, even though the lambda is
              // built only once per view model.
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
            // This row opens the same privacy route as the top-bar action.
            FamilyHomePrivacyEntryRow(
              onClick = onOpenPrivacy,
              modifier = Modifier.fillMaxWidth(),
            )

            // Pending requests depend on the viewer's own role. FamilyHomeContent instead checks
            // whether any member is an admin.
            if (canManage && pendingCount > 0) {
              Spacer(modifier = Modifier.height(8.dp))
              SysaTraSettingsGroup(
                modifier = Modifier.fillMaxWidth(),
              ) {
                // Header row whose badge is the request count as text, for example "3".
                pendingRequestsHeader(pendingCount)

                // Each request's approve and reject lambdas are remembered on (viewModel,
                // request), mirroring the FamilyHomeContent cards.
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
            // canManage is passed in so that FamilyMembersGroup can decide which rows accept taps.
            // The tap handler itself does no role check.
            FamilyMembersGroup(
              members = uiState.members,
              uiState = uiState,
              canManage = canManage,
              onMemberClick =
                remember {
                  { member: GroupMemberDto ->
                    selectedMember = member
                    // The flag is raised after the member is stored. The dialog further down
                    // requires both the flag and a non-null member.
                    showMemberActions = true
                  }
                },
              modifier = Modifier.fillMaxWidth(),
            )

            // Ownership and invite-management group. For a plain member none of its conditions
            // hold, so the group is drawn with no rows.
            Spacer(modifier = Modifier.height(8.dp))
            SysaTraSettingsGroup(
              modifier = Modifier.fillMaxWidth(),
            ) {
              // The transfer row and its divider are shown only to the owner. The reset and
              // dissolve rows below are shown only to owners and admins.
              if (isOwner) {
                // Opens TransferOwnershipSheet through showTransferDialog.
                SysaTraSettingsRow(
                  icon = "👑",
                  title = stringResource(R.string.family_transfer_owner),
                  subtitle = stringResource(R.string.family_transfer_owner_subtitle),
                  enabled = true,
                  onClick = remember { { showTransferDialog = true } },
                )
                SysaTraSettingsDivider()
              }

              if (canManage) {
              // Opens the reset confirmation. The view-model call happens only when that dialog is
              // confirmed.
              SysaTraSettingsRow(
                icon = "🔄",
                title = stringResource(R.string.family_reset_invite),
                subtitle = stringResource(R.string.family_reset_invite_subtitle),
                enabled = true,
                onClick = remember { { showResetDialog = true } },
              )

              SysaTraSettingsDivider()
              // Opens the dissolve confirmation, which on confirm calls dissolveFamily with
              // onFamilyLeft.
              SysaTraSettingsRow(
                icon = "💥",
                title = stringResource(R.string.family_dissolve),
                subtitle = stringResource(R.string.family_dissolve_subtitle),
                enabled = true,
                onClick = remember { { showDissolveDialog = true } },
              )
              }
            }

            Spacer(modifier = Modifier.height(8.dp))
            SysaTraSettingsGroup(
              modifier = Modifier.fillMaxWidth(),
            ) {
              // Leave is offered to every viewer who has a family, whatever the role.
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
    // Back, an outside tap and the cancel button all just clear the flag. The dialog has a title
    // but no body text.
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
            remember(viewModel, onFamilyLeft) {
              {
                // The flag is cleared before the call so the dialog does not recompose open.
                // onFamilyLeft is handed to the view model rather than called here.
                showLeaveDialog = false
                viewModel.leaveFamily(onFamilyLeft)
              }
            },
        ) {
          // The confirm label uses NestColors.Error to mark the action as destructive.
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

  // Dissolve confirmation. Unlike the leave dialog, its confirm lambda is not remembered. It
  // closes first, then passes onFamilyLeft to dissolveFamily.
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
            viewModel.dissolveFamily(onFamilyLeft)
          },
        ) {
          // Destructive confirm label in the error colour.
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

  // Reachable only from the empty state. Confirm closes the dialog and passes the name to
  // createFamily, with no navigation callback.
  if (showCreateDialog) {
    CreateFamilyDialog(
      onDismiss = { showCreateDialog = false },
      onCreate = { name ->
        showCreateDialog = false
        viewModel.createFamily(name)
      },
    )
  }

  // renameValue is never cleared on dismiss or rename, so the next open starts with whatever text
  // was last typed.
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

  // Confirm closes the dialog and calls resetInviteCode with no arguments. The invite row then
  // shows whatever code the next uiState summary carries.
  if (showResetDialog) {
    AlertDialog(
      onDismissRequest = { showResetDialog = false },
      shape = NestShapes.Card,
      containerColor = NestColors.Surface1Dk,
      titleContentColor = NestColors.Fg1Dk,
      textContentColor = NestColors.Fg2Dk,
      title = { Text(stringResource(R.string.family_reset_invite_confirm_title)) },
      text = { Text(stringResource(R.string.family_reset_invite_confirm_message)) },
      confirmButton = {
        TextButton(
          onClick = {
            showResetDialog = false
            viewModel.resetInviteCode()
          },
        ) {
          Text(stringResource(R.string.family_reset_invite_action))
        }
      },
      dismissButton = {
        TextButton(onClick = { showResetDialog = false }) {
          Text(stringResource(R.string.family_rename_cancel), color = NestColors.Fg3Dk)
        }
      },
    )
  }

  // Only members other than the owner can take over the family.
  if (showTransferDialog) {
    // Candidates exclude only role "owner". For example, [A owner, B admin, C member] becomes [B,
    // C]. A list with no other members shows the empty message inside the sheet.
    TransferOwnershipSheet(
      list = uiState.members.filter { it.role != "owner" },
      onDismiss = { showTransferDialog = false },
      onSelect = { userId ->
        showTransferDialog = false
        viewModel.transferOwnership(userId)
      },
    )
  }

  // selectedMember is a delegated var and cannot be smart-cast, so it is copied first. Member rows
  // are clickable only for owners and admins, and never on the user's own row.
  val activeMember = selectedMember
  // Both conditions must hold. A member left selected with the flag down, or the flag up with no
  // member, shows nothing.
  if (showMemberActions && activeMember != null) {
    // The viewer's role is looked up again here, because isOwner and canManage exist only inside
    // the else branch above.
    val viewerRole = uiState.members.firstOrNull { it.userId == uiState.currentUserId }?.role
    // Clears both the flag and the selection. Every dialog action calls this first, so the next
    // tap starts from a clean selection.
    val closeMemberActions = {
      showMemberActions = false
      selectedMember = null
    }
    // Owners and admins both count as isAdmin. Leave hands over to the leave dialog, promote and
    // demote send "admin" or "member" to updateMemberRole, and kick calls removeMember with the
    // member's user id.
    MemberActionDialog(
      member = activeMember,
      isAdmin = viewerRole == "owner" || viewerRole == "admin",
      isSelf = activeMember.userId == uiState.currentUserId,
      onDismiss = closeMemberActions,
      onLeave = {
        closeMemberActions()
        showLeaveDialog = true
      },
      onPromoteAdmin = {
        closeMemberActions()
        viewModel.updateMemberRole(activeMember.userId, "admin")
      },
      onDemoteAdmin = {
        closeMemberActions()
        viewModel.updateMemberRole(activeMember.userId, "member")
      },
      onKick = {
        closeMemberActions()
        viewModel.removeMember(activeMember.userId)
      },
    )
  }
}

/**
 * Identity card with the family name, a count line and a refresh button. It takes the view model
 * only so that the button can call refresh.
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
  // The border reuses Card2BgDk at 60% alpha over the Surface1Dk fill, with no tonal elevation.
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
      // FamilySummary carries no creation time or attribution, so only the member count is shown.
      Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // While isLoadingMembers is true the count is replaced by loading text. Otherwise
        // memberCount is formatted into family_member_count.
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
      }

      // Manual refresh, the same call as the entry effect and the retry button.
      TextButton(onClick = { viewModel.refresh() }) {
        Text(stringResource(R.string.family_home_refresh), style = NestTypography.micro, color = NestColors.BrandDk)
      }
    }
  }
}

/**
 * List-style member group. A row accepts taps only when the viewer can manage and the row is not
 * the viewer's own. All other rows get a null onClick.
 */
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

    // Rows follow the order of the members list, with no sorting by role.
    members.forEach { member ->
      val isMe = member.userId == uiState.currentUserId
      val displayName = member.displayName
      val name =
        when {
          // A blank display name falls back to the user id, cut to its first 8 characters. For
          // example, "abcdef123456" becomes "abcdef12".
          !displayName.isNullOrBlank() -> displayName
          // Only ids longer than 8 characters are cut. An id of exactly 8 characters or fewer is
          // shown whole.
          member.userId.length > 8 -> member.userId.take(8)
          else -> member.userId
        }
      // GroupMemberDto carries no share hint, so rows get no share badge.
      SysaTraSettingsRow(
        icon = if (member.role == "owner") "👑" else "🐥",
        title = name,
        subtitle = null,
        enabled = true,
        onClick =
          if (canManage && !isMe) {
            { onMemberClick(member) }
          } else {
            // Null here means the row has no click action, which covers the viewer's own row and
            // every row for non-managers.
            null
          },
        modifier = Modifier.fillMaxWidth(),
      )
    }
  }
}

/**
 * Header row for join requests. It passes no onClick and shows the count as a badge string.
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

/**
 * Header row for the member list, with its click action explicitly null.
 */
@Composable
internal fun membersHeader() {
  SysaTraSettingsRow(
    icon = "👥",
    title = stringResource(R.string.family_members_title),
    onClick = null,
    modifier = Modifier.fillMaxWidth(),
  )
}

/**
 * Maps the card's primary action to approve and its secondary action to reject.
 */
@Composable
private fun FamilyPendingJoinRequestCard(
    dto: FamilyJoinRequestDto,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
) {
    familyPendingJoinRequestContent(dto = dto, onApprove = onPrimary, onReject = onSecondary)
}

/**
 * Body of a pending join request: a warning strip, the name and message, then accept and reject
 * side by side.
 */
@Composable
internal fun familyPendingJoinRequestContent(
    dto: FamilyJoinRequestDto,
    onApprove: () -> Unit,
    onReject: () -> Unit,
) {
    Column {
        // A 3dp full-width strip in the warning colour across the top of the request.
        Box(modifier = Modifier.fillMaxWidth().height(3.dp).background(SysaTraColors.warning))
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Only a null displayName falls back to the new-member label. A blank name is
                // shown as it is, unlike the message below, where blank also falls back.
                Text(
                    dto.displayName ?: stringResource(R.string.family_new_member),
                    style = MaterialTheme.typography.titleSmall,
                    color = SysaTraColors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    dto.message?.takeIf { it.isNotBlank() } ?: stringResource(R.string.family_join_request_fallback),
                    style = MaterialTheme.typography.labelSmall,
                    color = SysaTraColors.textSecondary,
                )
            }
            // Both buttons take weight 1f and split the row evenly. They are fixed at 36 high and
            // never show a loading state.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                SysaTraPrimaryButton(
                    onClick = onApprove,
                    modifier = Modifier.weight(1f),
                    height = 36,
                    loading = false,
                ) { Text(stringResource(R.string.family_join_accept)) }
                SysaTraSecondaryOutlinedButton(
                    onClick = onReject,
                    modifier = Modifier.weight(1f),
                    height = 36,
                    loading = false,
                ) { Text(stringResource(R.string.family_join_reject)) }
            }
        }
    }
}

@Composable
private fun FamilyMemberGrid(
    members: List<GroupMemberDto>,
    creatorUserId: String?,
    onMemberTap: (GroupMemberDto) -> Unit,
    modifier: Modifier = Modifier,
) {
    // 固定四列、均分剩余宽度、每格头像+名字居中；名多时省略号。
    val columns = 4
    val colGap = 12.dp
    val rowGap = 16.dp
    // chunked splits the members into rows of four. For example, 6 members give rows of 4 and 2,
    // and an empty list gives no rows.
    val chunks = members.chunked(columns)
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(rowGap),
        horizontalAlignment = Alignment.Start,
    ) {
        // Each row spaces its cells 12dp apart and aligns them to the top, so cells with or
        // without a role chip line up.
        for (row in chunks) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(colGap),
                verticalAlignment = Alignment.Top,
            ) {
                for (m in row) {
                    FamilyMemberCell(
                        member = m,
                        creatorUserId = creatorUserId,
                        onTap = { onMemberTap(m) },
                        modifier = Modifier.weight(1f),
                    )
                }
                // Short rows are padded with weighted spacers so that their cells keep the width
                // of a full row. With 2 members, 2 spacers are added. Full rows add none, and
                // chunked never gives an empty row, so at most three are added.
                repeat(columns - row.size) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

@Composable
private fun FamilyMemberCell(
    member: GroupMemberDto,
    creatorUserId: String?,
    onTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onTap)
            .padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // Initial for the avatar: the first character of displayName, upper-cased. For example,
        // "mia" gives "M". A null or empty name gives "?".
        val initial = member.displayName?.firstOrNull()?.uppercaseChar()?.toString() ?: "?"
        Surface(
            modifier = Modifier.size(52.dp),
            shape = CircleShape,
            color = SysaTraColors.accent.copy(alpha = 0.16f),
        ) {
            Box(contentAlignment = Alignment.Center) {
                Text(
                    text = initial,
                    color = SysaTraColors.accent,
                )
            }
        }
        // The name falls back only when displayName is null. An empty name shows as blank text
        // under a "?" avatar.
        Text(
            text = member.displayName ?: stringResource(R.string.family_member_fallback),
            style = MaterialTheme.typography.labelSmall,
            color = SysaTraColors.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 6.dp),
        )
        // The owner chip depends on isCreatorBadge, given the member's id, the creator id and the
        // role. Otherwise an admin chip is shown only when the role is exactly "admin", and any
        // other member gets no chip.
        val isOwnerRow = FamilyPendingJoinLogic.isCreatorBadge(member.userId, creatorUserId, member.role)
        if (isOwnerRow) {
            RoleChip(stringResource(R.string.family_role_owner))
        } else if (member.role == "admin") {
            RoleChip(stringResource(R.string.family_role_admin))
        }
    }
}

@Composable
private fun RoleChip(label: String) {
    // A 999dp corner radius is larger than half the chip's height, so the chip draws as a pill.
    Surface(
        modifier = Modifier.padding(top = 4.dp),
        shape = RoundedCornerShape(999.dp),
        color = SysaTraColors.accent.copy(alpha = 0.14f),
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            style = MaterialTheme.typography.labelSmall,
            color = SysaTraColors.accent,
        )
    }
}

// ── Member action dialog ──────────────────────────────────────────────────────

@Composable
private fun MemberActionDialog(
    member: GroupMemberDto,
    isAdmin: Boolean,
    isSelf: Boolean,
    onDismiss: () -> Unit,
    onLeave: () -> Unit,
    onPromoteAdmin: () -> Unit,
    onDemoteAdmin: () -> Unit,
    onKick: () -> Unit,
) {
    // The branches run in order. Self as non-admin gets leave. Self as admin gets no actions. An
    // admin viewing a non-admin gets promote and kick, and an admin viewing an admin gets demote
    // and kick. Anything else, such as an admin viewing the owner or a non-admin viewing another
    // member, shows no actions. The empty confirmButton leaves cancel as the only button.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(member.displayName ?: stringResource(R.string.family_member_fallback)) },
        text = {
            Column {
                if (isSelf && !isAdmin) {
                    // A non-admin can only act on themselves
                    TextButton(onClick = onLeave, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.family_leave_group))
                    }
                } else if (isSelf) {
                    // An admin has no actions on themselves
                    Text(
                        text = stringResource(R.string.family_no_actions),
                        color = SysaTraColors.textSecondary,
                    )
                } else if (isAdmin && member.role != "admin" && member.role != "owner") {
                    // Admin viewing a non-admin member
                    TextButton(onClick = onPromoteAdmin, modifier = Modifier.fillMaxWidth()) {
                        // Reached when member.role is anything other than exactly "admin" or
                        // "owner", so any unknown role counts as non-admin and can be promoted.
                        Text(stringResource(R.string.family_promote_admin))
                    }
                    // Kick is offered alongside promote for any non-admin, non-owner member.
                    TextButton(onClick = onKick, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.family_kick_member))
                    }
                } else if (isAdmin && member.role == "admin") {
                    // Admin viewing another admin
                    TextButton(onClick = onDemoteAdmin, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.family_demote_admin))
                    }
                    // Admins can also be kicked, after the demote option.
                    TextButton(onClick = onKick, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.family_kick_member))
                    }
                } else {
                    // Reached, for example, when an admin opens the owner's row or a non-admin
                    // opens someone else's row.
                    Text(
                        text = stringResource(R.string.family_no_actions),
                        color = SysaTraColors.textSecondary,
                    )
                }
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.common_cancel))
            }
        },
    )
}

/**
 * Returns the current ui state, and reading it inside composition subscribes the caller.
 */
private fun selectUiState(state: State<FamilyHomeUiState>): FamilyHomeUiState = state.value

/**
 * Stores the given member. Passing null clears the selection.
 */
internal fun setSelectedMember(state: MutableState<GroupMemberDto?>, dto: GroupMemberDto?) {
    state.value = dto
}

// Bottom sheet listing the members that can take over ownership; selecting one reports its user id.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TransferOwnershipSheet(
    list: List<GroupMemberDto>,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
) {
    // The sheet state is remembered here. Swiping the sheet down or tapping outside calls
    // onDismiss, which the screen uses to clear its flag.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(),
        containerColor = SysaTraColors.background,
    ) {
        Column(Modifier.padding(bottom = 24.dp)) {
            Text(
                stringResource(R.string.family_select_new_owner),
                color = SysaTraColors.textPrimary,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
            )
            // Each row's click is remembered on (onSelect, m) and reports m.userId. Admins are
            // labelled as admins, and every other candidate gets the generic member label.
            list.forEach { m ->
                val name = m.displayName ?: stringResource(R.string.family_member_fallback)
                SysaTraSettingsRow(
                    emoji = "👤",
                    title = name,
                    subtitle = if (m.role == "admin") stringResource(R.string.family_role_admin) else stringResource(R.string.family_member_fallback),
                    showChevron = false,
                    showDivider = true,
                    onClick = remember(onSelect, m) { { onSelect(m.userId) } },
                )
            }
            // Shown instead of rows when no member is eligible to take over.
            if (list.isEmpty()) {
                Text(
                    stringResource(R.string.family_no_transfer_candidates),
                    color = SysaTraColors.textSecondary,
                    modifier = Modifier.padding(24.dp),
                )
            }
        }
    }
}

/**
 * Role labels map "owner" to the creator string and "admin" to the admin string. Any other role,
 * for example "member", gets the generic member label.
 */
@Composable
private fun MemberRow(
    m: GroupMemberDto,
    onClick: () -> Unit,
) {
    val roleLabel = when (m.role) {
        "owner" -> stringResource(R.string.family_role_creator)
        "admin" -> stringResource(R.string.family_role_admin)
        else -> stringResource(R.string.family_member_fallback)
    }
    // Only a null displayName falls back to the member label. An empty name is shown as it is.
    val name = m.displayName ?: stringResource(R.string.family_member_fallback)
    SysaTraSettingsRow(
        emoji = "👤",
        title = name,
        subtitle = roleLabel,
        showDivider = true,
        onClick = onClick,
    )
}
