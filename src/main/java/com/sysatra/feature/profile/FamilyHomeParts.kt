/*
 * Building blocks for the family home screen: settings sections, two name dialogs, a load-failure
 * card, an empty state, a privacy entry and a join-request row. The sections hold no state of
 * their own. They raise MutableState flags owned by the caller, which then shows the matching
 * dialog, and two toggles read from or write to the family view model. Only the create dialog
 * keeps its own text. openAppPage is a standalone helper that launches an external viewer for a
 * URL.
 */
package com.sysatra.feature.profile

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.components.SysaTraDestructiveSettingsRow
import com.sysatra.core.design.components.SysaTraSettingsDivider
import com.sysatra.core.design.components.SysaTraSettingsGroup
import com.sysatra.core.design.components.SysaTraSettingsRow
import com.sysatra.core.design.components.SysaTraSettingsToggleRow
import com.sysatra.core.design.theme.NestColors
import com.sysatra.core.design.theme.NestShapes
import com.sysatra.core.design.theme.NestTypography
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.design.theme.SysaTraSecondaryOutlinedButton
import com.sysatra.core.model.FamilyJoinRequestDto
import com.sysatra.core.model.FamilySummary

/**
 * Invite row and, for the owner, the require-approval toggle. The invite row raises the share
 * sheet flag and hands the family to [onShare].
 */
@Composable
internal fun ColumnScope.FamilyActionsSection(
    family: FamilySummary,
    onShare: (family: FamilySummary, isOwner: Boolean) -> Unit,
    isOwner: Boolean,
    model: FamilyHomeViewModel,
    showShareSheet: MutableState<Boolean>,
    state: State<FamilyHomeUiState>,
) {
    // subtitle is null when the invite code is empty, so the row shows no second line until a code
    // exists.
    SysaTraSettingsRow(
        icon = "＋",
        title = stringResource(R.string.family_invite),
        subtitle = family.inviteCode.takeIf { it.isNotEmpty() },
        onClick = {
            showShareSheet.value = true
            onShare(family, isOwner)
        },
    )
    // Non-owners get neither the divider nor the toggle, so for them the section ends after the
    // invite row.
    if (isOwner) {
        SysaTraSettingsDivider()
        // remember(model) keeps one callback instance per view model, so recomposition does not
        // hand the toggle a new callback object each time.
        SysaTraSettingsToggleRow(
            title = stringResource(R.string.family_require_approval),
            description = stringResource(R.string.family_require_approval_hint),
            checked = state.value.requireApproval,
            onCheckedChange = remember(model) { FamilyHomeRequireApprovalReference(model) },
        )
    }
}

/** The original auto-consent toggle; it is disabled while a change is being saved. */
@Composable
internal fun ColumnScope.ConsentSection(
    state: State<FamilyHomeUiState>,
    model: FamilyHomeViewModel,
) {
    // checked comes from state and each flip goes straight to the view model, so the switch moves
    // only once the state reports the new value.
    SysaTraSettingsToggleRow(
        title = stringResource(R.string.family_original_consent_toggle),
        description = stringResource(R.string.family_original_consent_hint),
        checked = state.value.autoOriginalConsentEnabled,
        onCheckedChange = { model.setAutoOriginalConsentEnabled(it) },
        enabled = !state.value.isOriginalConsentBusy,
    )
}

/**
 * Owner-only rows. Each raises the flag of its confirmation; the owner can never leave
 * (FamilyPendingJoinLogic.canLeave), so the leave flag is not raised from here.
 */
@Composable
internal fun ColumnScope.ManagementSection(
    canTransfer: Boolean,
    showTransferDialog: MutableState<Boolean>,
    showLeaveDialog: MutableState<Boolean>,
    showDisbandDialog: MutableState<Boolean>,
) {
    // The divider sits inside the branch, so no stray divider appears above the disband row when
    // transfer is not offered.
    if (canTransfer) {
        SysaTraSettingsRow(
            icon = "👑",
            title = stringResource(R.string.family_transfer_ownership),
            onClick = { showTransferDialog.value = true },
        )
        SysaTraSettingsDivider()
    }
    // The disband row is shown whatever canTransfer is.
    SysaTraDestructiveSettingsRow(
        title = stringResource(R.string.family_disband),
        onClick = { showDisbandDialog.value = true },
    )
}

/** The account row; it only raises the delete-account confirmation flag. */
@Composable
internal fun ColumnScope.AccountSection(showDeleteAccountDialog: MutableState<Boolean>) {
    SysaTraDestructiveSettingsRow(
        title = stringResource(R.string.profile_account_deletion),
        onClick = { showDeleteAccountDialog.value = true },
    )
}

/** Asks for a family name; create stays disabled while the name is blank and sends it trimmed. */
@Composable
internal fun CreateFamilyDialog(
    onDismiss: () -> Unit,
    onCreate: (String) -> Unit,
) {
    // rememberSaveable keeps the typed name across configuration changes while the dialog stays in
    // composition. The name starts empty again once the dialog leaves composition.
    var name by rememberSaveable { mutableStateOf("") }
    // For example, "  Home " reaches onCreate as "Home", while "   " keeps confirm disabled, so
    // onCreate never receives an empty or all-space name. Dismissing calls only onDismiss and does
    // not pass the text anywhere.
    AlertDialog(
        onDismissRequest = onDismiss,
        shape = NestShapes.Card,
        containerColor = NestColors.Surface1Dk,
        titleContentColor = NestColors.Fg1Dk,
        textContentColor = NestColors.Fg2Dk,
        title = { Text(stringResource(R.string.family_name_title)) },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text(stringResource(R.string.family_name_field)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        },
        confirmButton = {
            TextButton(onClick = { onCreate(name.trim()) }, enabled = name.isNotBlank()) {
                Text(stringResource(R.string.common_confirm))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.common_cancel), color = NestColors.Fg3Dk)
            }
        },
    )
}

/**
 * The field is owned by the caller ([initialName] and [onNameChange]), so the text survives the
 * dialog closing. Rename stays disabled while the name is blank.
 */
@Composable
internal fun RenameFamilyDialog(
    initialName: String,
    onNameChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onRename: (String) -> Unit,
) {
    // The field shows initialName itself, so typed text appears only after the caller stores it
    // through onNameChange and recomposes with it. onRename gets that text untrimmed: " Home "
    // stays " Home ".
    AlertDialog(
        onDismissRequest = onDismiss,
        shape = NestShapes.Card,
        containerColor = NestColors.Surface1Dk,
        titleContentColor = NestColors.Fg1Dk,
        textContentColor = NestColors.Fg2Dk,
        title = { Text(stringResource(R.string.family_rename)) },
        text = {
            OutlinedTextField(
                value = initialName,
                onValueChange = onNameChange,
                label = { Text(stringResource(R.string.family_name_field)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        },
        confirmButton = {
            TextButton(onClick = { onRename(initialName) }, enabled = initialName.isNotBlank()) {
                Text(stringResource(R.string.common_confirm))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.family_rename_cancel), color = NestColors.Fg3Dk)
            }
        },
    )
}

/** Card shown when the family could not be loaded, with a retry. */
@Composable
internal fun FamilyHomeLoadFailureCard(
    message: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier,
        color = NestColors.Surface1Dk,
        shape = NestShapes.Card,
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(text = message, style = NestTypography.body, color = NestColors.Fg1Dk)
            // Retry only calls onRetry. Any loading indicator or re-fetch, and a new message, come
            // from the caller.
            TextButton(onClick = onRetry) {
                Text(stringResource(R.string.retry), color = NestColors.BrandDk)
            }
        }
    }
}

/** Shown when the user belongs to no family: create one, or join with an invite. */
@Composable
internal fun FamilyHomeEmptyState(
    onCreate: () -> Unit,
    onJoin: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is applied first and the padding after it, so a background or size the
    // caller sets encloses this padding.
    Column(
        modifier = modifier.padding(horizontal = 20.dp, vertical = 40.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.family_not_in_family),
            style = NestTypography.body,
            color = NestColors.Fg2Dk,
        )
        SysaTraPrimaryButton(onClick = onCreate, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.profile_row_create_family))
        }
        SysaTraSecondaryOutlinedButton(onClick = onJoin, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.profile_row_enter_invite_code))
        }
    }
}

/** Entry to the privacy page for originals shared with the family. */
@Composable
internal fun FamilyHomePrivacyEntryRow(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The single row is wrapped in its own settings group, so it gets the group container on its
    // own rather than joining another group.
    SysaTraSettingsGroup(modifier = modifier) {
        SysaTraSettingsRow(
            icon = "🔒",
            title = stringResource(R.string.family_privacy),
            onClick = onClick,
        )
    }
}

/** One pending join request inside the requests group. */
@Composable
internal fun FamilyJoinRequestRow(
    request: FamilyJoinRequestDto,
    onApprove: () -> Unit,
    onReject: () -> Unit,
) {
    // Forwards the request and both callbacks unchanged to familyPendingJoinRequestContent; this
    // wrapper adds no layout of its own.
    familyPendingJoinRequestContent(dto = request, onApprove = onApprove, onReject = onReject)
}

/** Hands [url] to whichever app handles ACTION_VIEW; nothing happens when none does. */
internal fun openAppPage(context: Context, url: String) {
    // runCatching catches the ActivityNotFoundException that startActivity throws when no app
    // matches, and any other launch failure, and discards it.
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK lets the launch work even when context is not an activity, such
        // as the application context.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
