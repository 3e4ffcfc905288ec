/*
 * Renders the profile tab as a scrolling column with a header (avatar, name, family line), then
 * settings groups in the order given by ProfileInformationArchitecture.primaryBlocks, plus two
 * overlay sheets. Data comes from ProfileViewModel.uiState, collected with lifecycle awareness,
 * and a refresh is requested when the screen enters composition. Row taps either call the
 * navigation lambdas supplied by the caller or set remembered local flags that show the invite
 * poster sheet or the nickname editor. The nickname editor closes itself only after a save started
 * from it finishes without a notice, which a LaunchedEffect checks using a pending flag. Private
 * composable helpers turn the view model's kind types into localized subtitle strings.
 */
package com.sysatra.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.components.SysaTraProfileAvatar
import com.sysatra.core.design.components.SysaTraScreenTitle
import com.sysatra.core.design.components.SysaTraSettingsDivider
import com.sysatra.core.design.components.SysaTraSettingsGroup
import com.sysatra.core.design.components.SysaTraSettingsRow
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.profile.ProfileInformationArchitecture.PrimaryBlock
import com.sysatra.feature.profile.ProfileInformationArchitecture.PrimaryServiceRow
import com.sysatra.feature.profile.invite.FamilyInvitePosterPreviewSheet

/**
 * The screen does no navigation itself: each destination is a lambda from the caller. The view
 * model defaults to a Hilt-provided instance, so callers and previews can pass their own.
 */
@Composable
fun ProfileScreen(
    onNavigateToFamilyMembers: () -> Unit,
    onNavigateToCustomGroups: () -> Unit,
    onNavigateToCreateFamily: () -> Unit,
    onNavigateToEnterInviteCode: () -> Unit,
    onNavigateToNotifications: () -> Unit,
    onNavigateToOriginalRequests: () -> Unit,
    onNavigateToMembership: () -> Unit,
    onNavigateToRecharge: () -> Unit,
    onNavigateToSettings: () -> Unit,
    viewModel: ProfileViewModel = hiltViewModel(),
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // True while the nickname sheet is shown. Only an avatar tap sets it to true. The dismiss
    // callback and the completion effect below set it back to false.
    var showEditNickname by remember { mutableStateOf(false) }
    // Marks that the user pressed save in the open sheet. Without it, the completion effect would
    // see the idle state (not saving, no notice) and close the sheet even though nothing was
    // saved.
    var pendingNicknameSave by remember { mutableStateOf(false) }
    // Holds inviteCode first and familyName second. A non-null value shows the poster sheet, and
    // null hides it.
    var posterInviteFamily by remember { mutableStateOf<Pair<String, String>?>(null) }
    // When displayNameOrNull gives null, the localized default name is used for both the avatar
    // and the title text.
    val displayName = ProfileCopy.displayNameOrNull(uiState.displayName)
        ?: stringResource(R.string.profile_header_default_name)
    // With a family this formats name and member count into one line. Without one it shows the
    // no-family text.
    val familySubtitle = uiState.family?.let { family ->
        stringResource(R.string.profile_header_family_title, family.name, family.memberCount)
    } ?: stringResource(R.string.profile_header_no_family)
    // Built on every recomposition. The upgrade hint goes on its own line only when
    // shareAlbumRequiresUpgrade is true, so the footer is one or two lines.
    val familySectionFooter = buildString {
        append(stringResource(R.string.profile_section_family_footer))
        if (uiState.shareAlbumRequiresUpgrade) {
            append('\n')
            append(stringResource(R.string.profile_row_shared_album_upgrade_hint))
        }
    }

    // The Unit key means refresh runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.refresh()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(SysaTraColors.background),
    ) {
        // statusBarsPadding keeps the title clear of the status bar. The whole column scrolls,
        // while the sheets drawn later in the Box stay outside the scroll.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState()),
        ) {
            SysaTraScreenTitle(
                title = stringResource(R.string.profile_title),
                modifier = Modifier.padding(top = 8.dp),
            )

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Tapping the avatar is the only way to open the nickname editor.
                SysaTraProfileAvatar(
                    name = displayName,
                    onClick = { showEditNickname = true },
                )
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = displayName,
                    style = MaterialTheme.typography.titleMedium,
                    color = SysaTraColors.textPrimary,
                )
                Text(
                    text = familySubtitle,
                    style = MaterialTheme.typography.bodyMedium,
                    color = SysaTraColors.textSecondary,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Group order comes entirely from primaryBlocks, and each group is followed by a 20dp
            // spacer. Each block kind must have a branch here.
            ProfileInformationArchitecture.primaryBlocks.forEach { block ->
                when (block) {
                    PrimaryBlock.Family -> {
                        SysaTraSettingsGroup(
                            title = stringResource(R.string.profile_section_family),
                            footer = familySectionFooter,
                        ) {
                            // With a family the rows are members, custom groups and invite.
                            // Without one they are create, enter code and custom groups, so custom
                            // groups shows in both cases.
                            if (uiState.family != null) {
                                val family = uiState.family!!
                                // The badge and the subtitle both use familyPendingJoinCount. The
                                // subtitle adds the pending count only when it is above zero.
                                SysaTraSettingsRow(
                                    iconEmoji = "👨‍👩‍👧",
                                    title = stringResource(R.string.profile_row_family_members),
                                    subtitle = familyMembersSubtitle(
                                        memberCount = family.memberCount,
                                        familyName = family.name,
                                        pendingCount = uiState.familyPendingJoinCount,
                                    ),
                                    badgeCount = uiState.familyPendingJoinCount,
                                    onClick = onNavigateToFamilyMembers,
                                )
                                SysaTraSettingsDivider()
                                SysaTraSettingsRow(
                                    iconEmoji = "👥",
                                    title = stringResource(R.string.profile_row_custom_groups),
                                    subtitle = stringResource(R.string.profile_row_custom_groups_subtitle),
                                    onClick = onNavigateToCustomGroups,
                                )
                                SysaTraSettingsDivider()
                                // The subtitle shows the slots left from memberCount and
                                // maxFamilyMembers. A tap stores the code and name to open the
                                // poster sheet instead of navigating, which is why this row hides
                                // the chevron and shows a share icon.
                                SysaTraSettingsRow(
                                    iconEmoji = "＋",
                                    title = stringResource(R.string.profile_row_invite_family),
                                    subtitle = stringResource(
                                        R.string.profile_row_invite_remaining_slots,
                                        ProfileCopy.remainingInviteSlots(
                                            memberCount = family.memberCount,
                                            maxMembers = uiState.maxFamilyMembers,
                                        ),
                                    ),
                                    showChevron = false,
                                    leadingIcon = Icons.Filled.IosShare,
                                    onClick = { posterInviteFamily = family.inviteCode to family.name },
                                )
                            } else {
                                SysaTraSettingsRow(
                                    iconEmoji = "🏠",
                                    title = stringResource(R.string.profile_row_create_family),
                                    subtitle = stringResource(R.string.profile_row_create_family_subtitle),
                                    onClick = onNavigateToCreateFamily,
                                )
                                SysaTraSettingsDivider()
                                SysaTraSettingsRow(
                                    iconEmoji = "🎟",
                                    title = stringResource(R.string.profile_row_enter_invite_code),
                                    subtitle = stringResource(R.string.profile_row_enter_invite_code_subtitle),
                                    onClick = onNavigateToEnterInviteCode,
                                )
                                SysaTraSettingsDivider()
                                SysaTraSettingsRow(
                                    iconEmoji = "👥",
                                    title = stringResource(R.string.profile_row_custom_groups),
                                    subtitle = stringResource(R.string.profile_row_custom_groups_subtitle),
                                    onClick = onNavigateToCustomGroups,
                                )
                            }
                        }
                    }

                    PrimaryBlock.Services -> {
                        SysaTraSettingsGroup(
                            title = stringResource(R.string.profile_section_services),
                        ) {
                            // A divider goes before every row except the first, so n rows get n−1
                            // dividers. For example, two service rows give one divider.
                            ProfileInformationArchitecture.primaryServiceRows.forEachIndexed { index, row ->
                                if (index > 0) {
                                    SysaTraSettingsDivider()
                                }
                                when (row) {
                                    // The badge shows the unread notification count from uiState.
                                    PrimaryServiceRow.MessageCenter ->
                                        SysaTraSettingsRow(
                                            iconEmoji = "🔔",
                                            title = stringResource(R.string.profile_row_message_center),
                                            subtitle = stringResource(R.string.profile_row_message_center_subtitle),
                                            badgeCount = uiState.notificationUnreadCount,
                                            onClick = onNavigateToNotifications,
                                        )

                                    // The badge shows the number of pending original requests.
                                    PrimaryServiceRow.OriginalRequests ->
                                        SysaTraSettingsRow(
                                            iconEmoji = "📥",
                                            title = stringResource(R.string.profile_row_original_inbox),
                                            subtitle = stringResource(R.string.profile_row_original_inbox_subtitle),
                                            badgeCount = uiState.pendingOriginalRequestCount,
                                            onClick = onNavigateToOriginalRequests,
                                        )
                                }
                            }
                        }
                    }

                    // Recharge and membership rows sit in one group. Their subtitles come from the
                    // kind values through the helpers at the end of the file.
                    PrimaryBlock.Billing -> {
                        SysaTraSettingsGroup(title = "") {
                            SysaTraSettingsRow(
                                iconEmoji = "✦",
                                title = stringResource(R.string.profile_credit_recharge_title),
                                subtitle = creditRechargeSubtitle(uiState.creditRechargeKind),
                                onClick = onNavigateToRecharge,
                            )
                            SysaTraSettingsDivider()
                            SysaTraSettingsRow(
                                iconEmoji = "👑",
                                title = stringResource(R.string.profile_membership_title),
                                subtitle = membershipSubtitle(uiState.membershipSubtitleKind),
                                onClick = onNavigateToMembership,
                            )
                        }
                    }

                    // A single row that leads to the settings screen.
                    PrimaryBlock.SettingsEntry -> {
                        SysaTraSettingsGroup(title = "") {
                            SysaTraSettingsRow(
                                iconEmoji = "⚙️",
                                title = stringResource(R.string.profile_settings_title),
                                onClick = onNavigateToSettings,
                            )
                        }
                    }
                }
                Spacer(modifier = Modifier.height(20.dp))
            }

            Spacer(modifier = Modifier.height(12.dp))
        }

        // Destructuring follows the pair built by the invite row, code first and name second.
        // Dismissing resets the state to null, which removes the sheet.
        posterInviteFamily?.let { (inviteCode, familyName) ->
            FamilyInvitePosterPreviewSheet(
                familyName = familyName,
                inviteCode = inviteCode,
                onDismiss = { posterInviteFamily = null },
            )
        }

        if (showEditNickname) {
        // The sheet shows the notice as its error text, or no error when the notice is null.
        // Dismissing clears the pending flag and the view model's error, so reopening starts
        // clean. Saving sets pending before handing the nickname to the view model.
        EditNicknameSheet(
            initialName = uiState.displayName,
            isSaving = uiState.isSavingNickname,
            error = uiState.nicknameSaveNotice?.let { notice ->
                nicknameSaveNoticeText(notice)
            },
            onDismiss = {
                showEditNickname = false
                pendingNicknameSave = false
                viewModel.clearNicknameError()
            },
            onSave = { nickname ->
                pendingNicknameSave = true
                viewModel.saveNickname(nickname)
            },
            isOnline = uiState.isOnline,
        )
        }

        // Reruns whenever the saving flag, the notice or the pending flag changes. It closes the
        // sheet only when a pending save is no longer saving and left no notice. For example, a
        // failed save sets the notice to SaveFailed, so the sheet stays open and shows the error.
        LaunchedEffect(uiState.isSavingNickname, uiState.nicknameSaveNotice, pendingNicknameSave) {
            if (
                pendingNicknameSave &&
                !uiState.isSavingNickname &&
                uiState.nicknameSaveNotice == null
            ) {
                showEditNickname = false
                pendingNicknameSave = false
            }
        }
    }
}

/**
 * Fallback gives a fixed text. Balance formats spendableTotal into the recharge subtitle.
 */
@Composable
private fun creditRechargeSubtitle(kind: CreditRechargeKind): String = when (kind) {
    CreditRechargeKind.Fallback ->
        stringResource(R.string.profile_credit_recharge_fallback)
    is CreditRechargeKind.Balance ->
        stringResource(R.string.profile_credit_recharge_balance, kind.spendableTotal)
}

/**
 * Each of the five subtitle kinds maps to its own string resource. For example,
 * FreeWithSlots(remaining = 2, max = 5) fills both numbers into the free-with-slots text in that
 * order.
 */
@Composable
private fun membershipSubtitle(kind: MembershipSubtitleKind): String = when (kind) {
    MembershipSubtitleKind.CloudFrozen ->
        stringResource(R.string.profile_membership_cloud_frozen)
    MembershipSubtitleKind.Fallback ->
        stringResource(R.string.profile_membership_subtitle_fallback)
    is MembershipSubtitleKind.FreeWithSlots ->
        stringResource(
            R.string.profile_membership_free_with_slots,
            kind.remaining,
            kind.max,
        )
    MembershipSubtitleKind.FreeAtCap ->
        stringResource(R.string.profile_membership_free_at_cap)
    is MembershipSubtitleKind.CurrentTier ->
        stringResource(R.string.profile_membership_current_tier, kind.displayName)
}

/**
 * The subtitle is formatted first from member count and family name. For example, 3 members with
 * pendingCount 2 wraps that text in the pending template with 2. A pendingCount of zero or less
 * returns it unchanged.
 */
@Composable
private fun familyMembersSubtitle(
    memberCount: Int,
    familyName: String,
    pendingCount: Int,
): String {
    val base = stringResource(R.string.profile_row_family_members_subtitle, memberCount, familyName)
    return if (pendingCount > 0) {
        stringResource(R.string.profile_row_family_members_pending_subtitle, pendingCount, base)
    } else {
        base
    }
}

/**
 * Maps each save notice to the message shown as the nickname sheet's error. InvalidLength, Offline
 * and SaveFailed each have their own text.
 */
@Composable
private fun nicknameSaveNoticeText(notice: NicknameSaveNotice): String = when (notice) {
    NicknameSaveNotice.InvalidLength ->
        stringResource(R.string.profile_edit_nickname_length_error)
    NicknameSaveNotice.Offline ->
        stringResource(R.string.profile_edit_nickname_offline_error)
    NicknameSaveNotice.SaveFailed ->
        stringResource(R.string.profile_nickname_save_failed)
}
