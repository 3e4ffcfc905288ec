/*
 * Renders the multi-step account deletion flow from the state that AccountDeletionViewModel
 * exposes. The screen collects uiState, asks the view model to load status once, and then draws
 * one step composable chosen by state.step. Each step passes its buttons to view model methods or
 * to the navigation callbacks. Two pieces of state live only in the UI: the typed confirmation
 * word and whether the phone re-auth sheet is open. That sheet gets its repository through a Hilt
 * entry point, sends an SMS code and then verifies it, and on success reports back through
 * markReauthDone.
 */
package com.sysatra.feature.profile

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.feature.profile.R
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountDeletionScreen(
    onNavigateBack: () -> Unit,
    onAccountDeleted: () -> Unit,
    viewModel: AccountDeletionViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so
    // updates that arrive while the screen is in the background are picked up when it returns.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // The typed word is held with plain remember, not in the view model, so it survives
    // recomposition but is reset by a configuration change.
    var confirmWord by remember { mutableStateOf("") }
    // Set by ReauthStep's phone button and read after the Scaffold, where the sheet is composed
    // outside the scrolling content.
    var showReauth by remember { mutableStateOf(false) }

    // Keying on Unit runs loadStatus once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadStatus() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = stringResource(R.string.label_back))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = SysaTraColors.background,
                ),
            )
        },
        containerColor = SysaTraColors.background,
    ) { innerPadding ->
        if (state.isLoading && state.status == null) {
            // The full-screen spinner appears only before any status has arrived. Later loading,
            // such as during submission, keeps the step visible, and ConfirmStep shows its own
            // spinner instead.
            Column(
                modifier = Modifier.fillMaxSize().padding(innerPadding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) { CircularProgressIndicator(modifier = Modifier.padding(48.dp)) }
            // Leaves the Scaffold content lambda early so the step column below is not composed
            // while the first load is pending.
            return@Scaffold
        }

        // innerPadding is applied before verticalScroll so the top bar inset stays outside the
        // scrolled area; the 24dp padding after background keeps the background edge to edge.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .background(SysaTraColors.background)
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // state.step alone picks what is shown; moving between steps happens only through the
            // view model methods passed to each step.
            when (state.step) {
                AccountDeletionStep.Explain -> ExplainStep(state, onContinue = viewModel::goToExport)
                // Continue always calls skipExport, whether or not an export finished; only its
                // label changes with exportState.
                AccountDeletionStep.Export -> ExportStep(
                    state = state,
                    onStartExport = viewModel::startExport,
                    onContinue = viewModel::skipExport,
                )
                // The credential flags are read straight from view model properties, not from
                // uiState. Both the sheet's success path and the Continue button shown after
                // didReauth end in markReauthDone.
                AccountDeletionStep.Reauth -> ReauthStep(
                    hasPhone = viewModel.hasPhoneCredential,
                    hasApple = viewModel.hasAppleCredential,
                    hasWeChat = viewModel.hasWeChatCredential,
                    didReauth = state.didReauth,
                    onPhone = { showReauth = true },
                    onBind = viewModel::goToMode,
                    onDone = viewModel::markReauthDone,
                )
                AccountDeletionStep.Mode -> ModeStep(
                    mode = state.selectedMode,
                    onModeChange = viewModel::selectMode,
                    onConfirm = viewModel::goToConfirm,
                )
                // onSubmit receives the expected word resolved inside ConfirmStep and passes it
                // with the typed word, so the view model gets both values to compare. onSignedOut
                // hands it the navigation callback.
                AccountDeletionStep.Confirm -> ConfirmStep(
                    word = confirmWord,
                    onWordChange = { confirmWord = it },
                    mode = state.selectedMode,
                    loading = state.isLoading,
                    onSubmit = { word -> viewModel.requestDeletion(confirmWord, expectedWord = word, onSignedOut = onAccountDeleted) },
                )
                // DoneStep's button leads straight to onAccountDeleted; no view model call is made
                // from this step.
                AccountDeletionStep.Done -> DoneStep(
                    immediate = state.submittedImmediate,
                    onDone = onAccountDeleted,
                )
            }

            // A notice from the view model is drawn under whichever step is active, so a load,
            // export or request failure shows in the same place.
            state.notice?.let { notice ->
                Spacer(Modifier.height(12.dp))
                Text(accountDeletionNoticeText(notice), color = SysaTraColors.error, style = MaterialTheme.typography.bodySmall)
            }

            // On the Done step the cancel button is hidden, leaving DoneStep's own button as the
            // only way out.
            if (state.step != AccountDeletionStep.Done) {
                Spacer(Modifier.height(16.dp))
                TextButton(onClick = onNavigateBack) {
                    Text(stringResource(R.string.account_deletion_cancel))
                }
            }
        }
    }

    // Closing the sheet removes it from composition, which drops its remembered phone, code and
    // flags. Reopening starts again at the send-code phase.
    if (showReauth) {
        DeletionPhoneReauthSheet(
            onDismiss = { showReauth = false },
            onDone = {
                showReauth = false
                viewModel.markReauthDone()
            },
        )
    }
}

/**
 * Lists what deletion removes and keeps, adds a family admin transfer line when the status names
 * an admin, and moves on through onContinue.
 */
@Composable
private fun ExplainStep(state: AccountDeletionUiState, onContinue: () -> Unit) {
    Text(stringResource(R.string.account_deletion_explain), style = MaterialTheme.typography.bodyLarge)
    Spacer(Modifier.height(8.dp))
    Text(stringResource(R.string.account_deletion_will_delete), style = MaterialTheme.typography.labelMedium, color = SysaTraColors.textSecondary)
    listOf(
        stringResource(R.string.account_deletion_item_account),
        stringResource(R.string.account_deletion_item_index),
        stringResource(R.string.account_deletion_item_albums),
        stringResource(R.string.account_deletion_item_settings),
    ).forEach { Text("• $it", style = MaterialTheme.typography.bodySmall, color = SysaTraColors.textSecondary) }
    Spacer(Modifier.height(12.dp))
    Text(stringResource(R.string.account_deletion_will_keep), style = MaterialTheme.typography.labelMedium, color = SysaTraColors.textSecondary)
    Text(stringResource(R.string.account_deletion_keep_orders), style = MaterialTheme.typography.bodySmall, color = SysaTraColors.textSecondary)
    Spacer(Modifier.height(8.dp))
    Text(stringResource(R.string.account_deletion_originals_note), style = MaterialTheme.typography.bodySmall, color = SysaTraColors.textSecondary)
    Spacer(Modifier.height(8.dp))
    Text(stringResource(R.string.account_deletion_grace_note), style = MaterialTheme.typography.bodySmall, color = SysaTraColors.textSecondary)
    Spacer(Modifier.height(8.dp))
    Text(stringResource(R.string.account_deletion_subscription_note), style = MaterialTheme.typography.bodySmall, color = SysaTraColors.textSecondary)
    // takeIf drops blank names, so a status with familyAdminName "" or "  " shows no transfer
    // line, the same as a null status or name.
    state.status?.familyAdminName?.takeIf { it.isNotBlank() }?.let { adminName ->
        Spacer(Modifier.height(4.dp))
        Text(
            stringResource(R.string.account_deletion_admin_transfer, adminName),
            style = MaterialTheme.typography.bodySmall,
            color = SysaTraColors.textTertiary,
        )
    }
    Spacer(Modifier.height(24.dp))
    SysaTraPrimaryButton(onClick = onContinue, modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.account_deletion_continue))
    }
}

/**
 * Offers a data export before deletion, shows progress, the result or a failure based on
 * exportState, and lets the user continue either way.
 */
@Composable
private fun ExportStep(
    state: AccountDeletionUiState,
    onStartExport: () -> Unit,
    onContinue: () -> Unit,
) {
    // The context is read during composition because LocalContext cannot be read inside the
    // non-composable click lambda below.
    val context = LocalContext.current
    Text(stringResource(R.string.account_deletion_export_title), style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(8.dp))
    Text(
        stringResource(R.string.account_deletion_export_body),
        style = MaterialTheme.typography.bodySmall,
        color = SysaTraColors.textSecondary,
    )
    Spacer(Modifier.height(16.dp))
    when (state.exportState) {
        ExportState.Idle -> TextButton(onClick = onStartExport) {
            Text(stringResource(R.string.account_deletion_export_action))
        }
        ExportState.Generating -> Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(modifier = Modifier.padding(end = 8.dp))
            Text(stringResource(R.string.account_deletion_export_generating), style = MaterialTheme.typography.bodySmall)
        }
        ExportState.Ready -> {
            Text(stringResource(R.string.account_deletion_export_ready), style = MaterialTheme.typography.bodySmall, color = SysaTraColors.textSecondary)
            // If the state is Ready but has no URL, only the ready text is shown and there is no
            // download button.
            state.exportDownloadUrl?.let { url ->
                Spacer(Modifier.height(8.dp))
                // Opens the download URL with an ACTION_VIEW intent, so a browser or another app
                // handles the file, not this screen.
                TextButton(onClick = {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }) {
                    Text(stringResource(R.string.account_deletion_export_download))
                }
            }
        }
        // This inline failure text is separate from the screen-level ExportFailed notice; both
        // read state and may show at once.
        ExportState.Failed -> Text(
            stringResource(R.string.account_deletion_export_failed),
            style = MaterialTheme.typography.bodySmall,
            color = SysaTraColors.error,
        )
    }
    Spacer(Modifier.height(24.dp))
    SysaTraPrimaryButton(onClick = onContinue, modifier = Modifier.fillMaxWidth()) {
        // The label reads profile_continue only when the export is Ready and the skip text in
        // every other state, including Failed and Generating. The error color applies in both
        // cases.
        Text(
            if (state.exportState == ExportState.Ready) stringResource(R.string.profile_continue)
            else stringResource(R.string.account_deletion_skip),
            color = SysaTraColors.error,
        )
    }
}

/**
 * Shows the re-auth choices allowed by the account's credentials: a phone button if a phone is
 * bound, a bind-phone option if Apple or WeChat is bound, and Continue once re-auth has succeeded.
 */
@Composable
private fun ReauthStep(
    hasPhone: Boolean,
    hasApple: Boolean,
    hasWeChat: Boolean,
    didReauth: Boolean,
    onPhone: () -> Unit,
    onBind: () -> Unit,
    onDone: () -> Unit,
) {
    Text(
        stringResource(R.string.account_deletion_reauth_body),
        style = MaterialTheme.typography.bodyMedium,
        color = SysaTraColors.textSecondary,
    )
    Spacer(Modifier.height(16.dp))
    if (hasPhone) {
        SysaTraPrimaryButton(onClick = onPhone, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.account_deletion_reauth_title))
        }
        Spacer(Modifier.height(8.dp))
    }
    if (hasApple || hasWeChat) {
        // When both Apple and WeChat are bound, only the Apple label is shown.
        val boundLabel = if (hasApple) stringResource(R.string.account_deletion_bound_apple) else stringResource(R.string.account_deletion_bound_wechat)
        Text(
            boundLabel,
            style = MaterialTheme.typography.bodySmall,
            color = SysaTraColors.textTertiary,
        )
        Spacer(Modifier.height(8.dp))
        TextButton(onClick = onBind) {
            Text(stringResource(R.string.bind_phone_cta_title))
        }
    }
    // Continue shows only after didReauth is true, so this step cannot be passed without a
    // finished re-auth.
    if (didReauth) {
        Spacer(Modifier.height(8.dp))
        SysaTraPrimaryButton(onClick = onDone, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.profile_continue))
        }
    }
}

/**
 * Shows the Grace and Immediate choices. The selected mode comes from the caller and is changed
 * only through onModeChange.
 */
@Composable
private fun ModeStep(
    mode: AccountDeletionMode,
    onModeChange: (AccountDeletionMode) -> Unit,
    onConfirm: () -> Unit,
) {
    Text(stringResource(R.string.account_deletion_mode_title), style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(16.dp))
    ModeOption(
        title = stringResource(R.string.account_deletion_mode_grace_title),
        subtitle = stringResource(R.string.account_deletion_mode_grace_subtitle),
        selected = mode == AccountDeletionMode.Grace,
        onClick = { onModeChange(AccountDeletionMode.Grace) },
    )
    Spacer(Modifier.height(12.dp))
    ModeOption(
        title = stringResource(R.string.account_deletion_mode_immediate_title),
        subtitle = stringResource(R.string.account_deletion_mode_immediate_subtitle),
        selected = mode == AccountDeletionMode.Immediate,
        onClick = { onModeChange(AccountDeletionMode.Immediate) },
    )
    Spacer(Modifier.height(24.dp))
    SysaTraPrimaryButton(onClick = onConfirm, modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.account_deletion_continue))
    }
}

/**
 * One selectable card. The border turns to the error color when the card is selected.
 */
@Composable
private fun ModeOption(title: String, subtitle: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, if (selected) SysaTraColors.error else SysaTraColors.border, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The RadioButton gets the same onClick as the row, so a tap on the button or anywhere on
        // the card selects the option.
        RadioButton(selected = selected, onClick = onClick)
        Column(modifier = Modifier.padding(start = 8.dp), horizontalAlignment = Alignment.Start) {
            Text(title, style = MaterialTheme.typography.bodyMedium)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = SysaTraColors.textSecondary)
        }
    }
}

/**
 * Asks the user to type a confirmation word and enables submission only on an exact match. The
 * explanation text depends on whether the mode is Immediate; every other mode gets the grace text.
 */
@Composable
private fun ConfirmStep(
    word: String,
    onWordChange: (String) -> Unit,
    mode: AccountDeletionMode,
    loading: Boolean,
    onSubmit: (String) -> Unit,
) {
    // The expected word comes from resources, so it follows the device locale; the same resource
    // is used for the mismatch notice.
    val expectedWord = stringResource(R.string.account_deletion_confirm_word)
    val explanation = if (mode == AccountDeletionMode.Immediate) {
        stringResource(R.string.account_deletion_confirm_immediate)
    } else {
        stringResource(R.string.account_deletion_confirm_grace)
    }
    Text(explanation, style = MaterialTheme.typography.bodyMedium, color = SysaTraColors.textSecondary)
    Spacer(Modifier.height(16.dp))
    OutlinedTextField(
        value = word,
        onValueChange = onWordChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.account_deletion_confirm_label, expectedWord)) },
    )
    Spacer(Modifier.height(16.dp))
    // The check is exact string equality: a trailing space or a different letter case keeps the
    // button disabled. It also stays disabled while loading, which blocks a second submit.
    SysaTraPrimaryButton(
        onClick = { onSubmit(expectedWord) },
        modifier = Modifier.fillMaxWidth(),
        enabled = word == expectedWord && !loading,
    ) {
        // While loading, the spinner replaces the button label.
        if (loading) CircularProgressIndicator()
        else Text(stringResource(R.string.account_deletion_confirm_action), color = SysaTraColors.error)
    }
}

/**
 * Confirms the request with immediate or grace wording, chosen by the submittedImmediate flag from
 * state.
 */
@Composable
private fun DoneStep(immediate: Boolean, onDone: () -> Unit) {
    val doneText = if (immediate) stringResource(R.string.account_deletion_done_immediate)
    else stringResource(R.string.account_deletion_done_grace)
    Text(doneText, style = MaterialTheme.typography.bodyLarge)
    Spacer(Modifier.height(24.dp))
    SysaTraPrimaryButton(onClick = onDone, modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.done))
    }
}

/**
 * Phone re-authentication sheet for the deletion flow: sends an SMS code,
 * then verifies it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DeletionPhoneReauthSheet(
    onDismiss: () -> Unit,
    onDone: () -> Unit,
) {
    val context = LocalContext.current
    // The repository is fetched from the application's Hilt component through
    // DeletionReauthEntryPoint; remember keeps one instance across recompositions of the sheet.
    val repository = remember {
        EntryPointAccessors.fromApplication(
            context.applicationContext,
            DeletionReauthEntryPoint::class.java,
        ).repository()
    }
    // The field starts with the "+86" prefix already filled in for the user to complete.
    var phone by remember { mutableStateOf("+86") }
    var code by remember { mutableStateOf("") }
    // codeSent switches the single button from sending to verifying, locks the phone field and
    // reveals the code field.
    var codeSent by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<BindPhoneNotice?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // One handler covers both phases: while codeSent is false it sends a code to phone, and after
    // that it verifies code against the same phone. The notice is cleared at the start of each
    // attempt.
    fun verify() {
        scope.launch {
            busy = true
            notice = null
            if (!codeSent) {
                runCatching { repository.sendSmsCode(phone) }
                    .onSuccess { codeSent = true }
                    .onFailure { notice = BindPhoneNotice.SendFailed }
            } else {
                // A successful verify calls onDone, which closes the sheet and marks re-auth done
                // on the view model; a failure keeps the sheet open with VerifyFailed.
                runCatching { repository.verifySmsCode(phone, code) }
                    .onSuccess { onDone() }
                    .onFailure { notice = BindPhoneNotice.VerifyFailed }
            }
            // busy is reset after either branch, whether it succeeded or failed, so the button is
            // enabled again after a failed attempt.
            busy = false
        }
    }

    // skipPartiallyExpanded opens the sheet fully expanded. A dismiss only calls onDismiss and
    // does not mark re-auth done.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(modifier = Modifier.padding(24.dp), horizontalAlignment = Alignment.Start) {
            Text(stringResource(R.string.account_deletion_reauth_title), style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(16.dp))
            // The number is locked once a code is sent, so verification uses the same number that
            // received the code.
            OutlinedTextField(
                value = phone,
                onValueChange = { phone = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !codeSent,
                label = { Text(stringResource(R.string.bind_phone_number_label)) },
            )
            if (codeSent) {
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.bind_phone_code_label)) },
                )
            }
            notice?.let { msg ->
                Spacer(Modifier.height(8.dp))
                // The else branch maps any other BindPhoneNotice value to the verify-failed text.
                val text = when (msg) {
                    BindPhoneNotice.SendFailed -> stringResource(R.string.bind_phone_send_failed)
                    BindPhoneNotice.VerifyFailed -> stringResource(R.string.bind_phone_verify_failed)
                    else -> stringResource(R.string.bind_phone_verify_failed)
                }
                Text(text, color = SysaTraColors.error, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(16.dp))
            // Disabled while a request is in flight, so repeated taps cannot start overlapping
            // send or verify calls.
            SysaTraPrimaryButton(onClick = { verify() }, enabled = !busy) {
                if (busy) CircularProgressIndicator()
                else Text(
                    if (codeSent) stringResource(R.string.account_deletion_verify)
                    else stringResource(R.string.bind_phone_send_code),
                )
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * This when is an expression with no else, so these four branches must cover every
 * AccountDeletionNotice value; adding a value without a branch will not compile. ConfirmMismatch
 * puts the localized confirmation word into its message.
 */
@Composable
private fun accountDeletionNoticeText(notice: AccountDeletionNotice): String = when (notice) {
    AccountDeletionNotice.LoadFailed -> stringResource(R.string.account_deletion_load_failed)
    AccountDeletionNotice.ExportFailed -> stringResource(R.string.account_deletion_export_failed)
    AccountDeletionNotice.ConfirmMismatch ->
        stringResource(R.string.account_deletion_confirm_mismatch, stringResource(R.string.account_deletion_confirm_word))
    AccountDeletionNotice.RequestFailed -> stringResource(R.string.account_deletion_request_failed)
}
