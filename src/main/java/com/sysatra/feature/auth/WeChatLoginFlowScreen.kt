/*
 * Shows a full-screen dialog that walks the user through a WeChat login, drawing one pane for
 * whichever step the coordinator's UI state reports. The coordinator is started once on entry, and
 * each user action launches a coordinator call in this screen's coroutine scope. The dialog then
 * recomposes from the new state. Closing the dialog, by the cancel button or a dismiss request,
 * resets the coordinator before calling onDismiss. The phone-binding pane keeps its own state for
 * sending the SMS code and the resend countdown, and only hands a normalized number and a
 * six-digit code back through onSubmit.
 */
package com.sysatra.feature.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.design.theme.SysaTraRadius
import com.sysatra.core.model.MergeUserSummaryDto
import com.sysatra.core.network.SysaTraRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WeChatLoginFlowScreen(
    coordinator: WeChatLoginCoordinator,
    repository: SysaTraRepository,
    onDismiss: () -> Unit,
    onLoggedIn: () -> Unit,
) {
    // Collection pauses while the lifecycle is below STARTED, so state changes made in the
    // background are picked up once the screen is visible again.
    val state by coordinator.uiState.collectAsStateWithLifecycle()
    // Coroutines launched here for coordinator calls are cancelled when this screen leaves
    // composition.
    val scope = rememberCoroutineScope()

    // The key Unit never changes, so this runs once when the screen enters composition, not on
    // every recomposition; the onLoggedIn and onDismiss captured are those from that first
    // composition.
    LaunchedEffect(Unit) {
        coordinator.beginIfNeeded(onLoggedIn, onDismiss)
    }

    // usePlatformDefaultWidth = false lets the Scaffold inside fill the whole screen width instead
    // of the platform's narrow dialog width.
    Dialog(
        onDismissRequest = {
            coordinator.reset()
            onDismiss()
        },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { authTopBarTitle() },
                    navigationIcon = {
                        TextButton(onClick = {
                            coordinator.reset()
                            onDismiss()
                        }) { closeLabel() }
                    },
                )
            },
            containerColor = SysaTraColors.background,
        ) { padding ->
            Box(modifier = Modifier.fillMaxSize().padding(padding)) {
                // Every WeChatLoginStep has a branch, so adding a step makes this when fail to
                // compile until it is handled here.
                when (state.step) {
                    WeChatLoginStep.Authorizing -> LoadingPane(stringResource(R.string.auth_wechat_authorizing))
                    WeChatLoginStep.Exchanging -> LoadingPane(stringResource(R.string.auth_logging_in))
                    WeChatLoginStep.Completing -> LoadingPane(stringResource(R.string.auth_wechat_binding))
                    // If the state reaches Failed with no error set, the generic WeChatAuthFailed
                    // message is shown instead.
                    WeChatLoginStep.Failed ->
                        FailedPane(
                            message = stringResource(state.error?.messageRes ?: AuthUiError.WeChatAuthFailed.messageRes),
                            onRetry = { scope.launch { coordinator.retryAfterLogin(onLoggedIn) } },
                        )

                    // The repository is passed down because this pane sends the SMS code itself;
                    // only the final phone and code go through the coordinator.
                    WeChatLoginStep.NeedsPhone ->
                        WeChatPhoneBindPane(
                            nickname = state.wechatNickname,
                            error = state.error,
                            repository = repository,
                            onSubmit = { phone, code ->
                                scope.launch { coordinator.submitPhone(phone, code) }
                            },
                        )

                    // onReturnToPhone is called directly rather than launched, so
                    // returnToPhoneVerification runs synchronously on the click.
                    WeChatLoginStep.Conflict ->
                        WeChatConflictPane(
                            nickname = state.wechatNickname,
                            summary = state.conflictSummary,
                            error = state.error,
                            onMerge = { scope.launch { coordinator.confirmMergeIntoExisting() } },
                            onCreateSeparate = { scope.launch { coordinator.confirmCreateNew() } },
                            onReturnToPhone = { coordinator.returnToPhoneVerification() },
                        )

                    // Done and Idle both keep a spinner with the done label on screen until the
                    // caller closes or replaces the dialog.
                    WeChatLoginStep.Done,
                    WeChatLoginStep.Idle,
                    -> LoadingPane(stringResource(R.string.auth_done))
                }
            }
        }
    }
}

/**
 * Centred spinner with a short status line, shared by every in-progress step.
 */
@Composable
private fun LoadingPane(message: String) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(color = SysaTraColors.primary)
        Spacer(Modifier.height(12.dp))
        Text(
            text = message,
            color = SysaTraColors.textSecondary,
            fontSize = 13.sp,
        )
    }
}

/**
 * Centred warning, error message and a full-width retry button that calls onRetry.
 */
@Composable
private fun FailedPane(
    message: String,
    onRetry: () -> Unit,
) {
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("⚠️", fontSize = 36.sp)
        Spacer(Modifier.height(12.dp))
        Text(
            text = message,
            color = SysaTraColors.textSecondary,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(20.dp))
        SysaTraPrimaryButton(
            onClick = onRetry,
            modifier = Modifier.fillMaxWidth(),
        ) {
            retryLabel()
        }
    }
}

/**
 * Collects an 11-digit mainland number, requests an SMS code and submits the code once it is
 * complete. Most state is kept as MutableState holders so sendPhoneCode can update it from a
 * coroutine.
 */
@Composable
private fun WeChatPhoneBindPane(
    nickname: String?,
    error: AuthUiError?,
    repository: SysaTraRepository,
    onSubmit: (String, String) -> Unit,
) {
    // Holds digits only, at most 11; the "+86" prefix is added each time the number is used.
    var phone by remember { mutableStateOf("") }
    val codeState = remember { mutableStateOf("") }
    var code by codeState
    val codeSentState = remember { mutableStateOf(false) }
    var codeSent by codeSentState
    val sendingState = remember { mutableStateOf(false) }
    var sending by sendingState
    val localErrorState = remember { mutableStateOf<AuthUiError?>(null) }
    var localError by localErrorState
    // Seconds left before the code can be requested again; 0 means no countdown is running.
    val countdownState = remember { mutableIntStateOf(0) }
    var countdown by countdownState
    // This scope belongs to the pane, so a code request still in flight is cancelled if the pane
    // leaves composition, for example when the step changes.
    val scope = rememberCoroutineScope()

    // Ticks the resend countdown down once per second.
    LaunchedEffect(countdown) {
        // Because the effect is keyed on countdown, each decrement restarts it. For example, 60
        // waits a second and becomes 59, which relaunches the effect, and so on down to 0, where
        // nothing is scheduled. A new value written mid-delay cancels the pending tick and starts
        // over from that value.
        if (countdown > 0) {
            delay(1000)
            countdown -= 1
        }
    }

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
    ) {
        Text(
            text = stringResource(R.string.auth_bind_phone_title),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            text =
                stringResource(
                    R.string.auth_wechat_bind_phone_hint,
                    nickname ?: stringResource(R.string.auth_wechat_user_fallback),
                ),
            modifier = Modifier.padding(top = 8.dp),
            color = SysaTraColors.textSecondary,
            fontSize = 13.sp,
        )

        Spacer(Modifier.height(24.dp))
        Text(stringResource(R.string.auth_phone_label), color = SysaTraColors.textSecondary, fontSize = 12.sp)
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                text = "+86",
                modifier =
                    Modifier
                        .border(
                            1.dp,
                            SysaTraColors.border,
                            RoundedCornerShape(SysaTraRadius.sm.dp),
                        ).padding(horizontal = 12.dp, vertical = 14.dp),
                color = SysaTraColors.textSecondary,
            )
            // Pasting "138-0013-8000" stores "13800138000". The visual transformation changes only
            // how the number is displayed, not the stored digits. The field is locked while a sent
            // code's countdown is still running.
            OutlinedTextField(
                value = phone,
                onValueChange = { raw -> phone = raw.filter { it.isDigit() }.take(11) },
                modifier = Modifier.weight(1f),
                enabled = !codeSent || countdown <= 0,
                visualTransformation = PhoneNumberVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
        }

        // The code field appears only after a code has been sent.
        if (codeSent) {
            Spacer(Modifier.height(16.dp))
            Text(stringResource(R.string.auth_code_label), color = SysaTraColors.textSecondary, fontSize = 12.sp)
            Spacer(Modifier.height(6.dp))
            OutlinedTextField(
                value = code,
                onValueChange = { v ->
                    val digits = v.filter { it.isDigit() }.take(6)
                    code = digits
                    // Submits automatically once all six digits are entered.
                    if (digits.length == 6) {
                        // The same "+86" normalization used for sending is repeated here. If it
                        // returns null, nothing is submitted and no error is set. Any edit that
                        // leaves exactly six digits submits again.
                        val e164 = normalizePhoneE164("+86$phone")
                        if (e164 != null) onSubmit(e164, digits)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
        }

        (localError ?: error)?.let { e ->
            Spacer(Modifier.height(12.dp))
            // An error set by this pane, such as InvalidPhone, is shown in place of the
            // coordinator's error when both exist.
            Text(
                text = stringResource(e.messageRes),
                color = SysaTraColors.error,
                fontSize = 12.sp,
            )
        }

        Spacer(Modifier.height(20.dp))
        // The button needs exactly 11 digits, no request in flight, and no countdown running after
        // a code was sent. A valid tap turns "13800138000" into "+8613800138000" before
        // normalizing.
        SysaTraPrimaryButton(
            onClick = {
                val e164 = normalizePhoneE164("+86$phone")
                if (e164 == null) {
                    // Returns from the click lambda only, so no request is launched and the error
                    // shows under the fields.
                    localError = AuthUiError.InvalidPhone
                    return@SysaTraPrimaryButton
                }
                scope.launch {
                    // The sending and codeSent states are both MutableState<Boolean>, so swapping
                    // them still compiles but would mark the code as sent while sending. Keep this
                    // positional order matching sendPhoneCode.
                    sendPhoneCode(repository, e164, sendingState, localErrorState, codeSentState, countdownState, codeState)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !sending && phone.length == 11 && (!codeSent || countdown == 0),
        ) {
            // Sending takes priority over the countdown. For example, with a code sent and
            // countdown 42, the label shows the resend text with 42; once it reaches 0, the
            // get-code label returns.
            val label =
                when {
                    sending -> stringResource(R.string.auth_sending)
                    codeSent && countdown > 0 -> stringResource(R.string.auth_resend_countdown, countdown)
                    else -> stringResource(R.string.auth_get_code)
                }
            Text(label)
        }
    }
}

/**
 * Shown when the WeChat identity matches an existing account. It previews that account from
 * summary, which may be null, and offers merging into it or creating a separate account.
 */
@Composable
private fun WeChatConflictPane(
    nickname: String?,
    summary: MergeUserSummaryDto?,
    error: AuthUiError?,
    onMerge: () -> Unit,
    onCreateSeparate: () -> Unit,
    onReturnToPhone: () -> Unit,
) {
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier =
                Modifier
                    .size(64.dp)
                    .clip(CircleShape)
                    .background(Color(0xFF07C160)),
            contentAlignment = Alignment.Center,
        ) {
            // Takes the first character of the nickname, or of the fallback mark when nickname is
            // null; an empty nickname leaves the circle without text.
            Text(
                (nickname ?: stringResource(R.string.auth_wechat_mark)).take(1),
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(nickname ?: stringResource(R.string.auth_wechat_user_fallback), fontWeight = FontWeight.Bold)
        Text(
            stringResource(R.string.auth_from_wechat),
            color = SysaTraColors.textTertiary,
            fontSize = 12.sp,
        )

        Spacer(Modifier.height(20.dp))
        Text(
            text = stringResource(R.string.auth_found_account),
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(SysaTraColors.success.copy(alpha = 0.12f))
                    .padding(12.dp),
            color = SysaTraColors.success,
            fontSize = 13.sp,
        )

        Spacer(Modifier.height(12.dp))
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(SysaTraRadius.md.dp))
                    .background(SysaTraColors.surface)
                    .border(1.dp, SysaTraColors.border, RoundedCornerShape(SysaTraRadius.md.dp))
                    .padding(16.dp),
        ) {
            Text(
                text = summary?.displayName ?: stringResource(R.string.auth_existing_account),
                fontWeight = FontWeight.SemiBold,
            )
            // The masked phone line appears only when the summary provides one.
            summary?.phoneMasked?.let {
                Text(text = it, color = SysaTraColors.textSecondary, fontSize = 13.sp)
            }
            // Comparing with true covers a null summary and a null hasFamily, both of which hide
            // the family notice.
            if (summary?.hasFamily == true) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = stringResource(R.string.auth_account_has_family),
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(SysaTraColors.primary.copy(alpha = 0.08f))
                            .padding(10.dp),
                    color = SysaTraColors.primary,
                    fontSize = 12.sp,
                )
            }
        }

        Spacer(Modifier.height(16.dp))
        Text(
            text = stringResource(R.string.auth_merge_question),
            color = SysaTraColors.textSecondary,
            fontSize = 14.sp,
        )

        if (error != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = stringResource(error.messageRes),
                color = SysaTraColors.error,
                fontSize = 12.sp,
            )
            // Only an invalid SMS code offers a way back to phone verification; other errors show
            // their message alone.
            if (error is AuthUiError.InvalidSmsCode) {
                Spacer(Modifier.height(8.dp))
                TextButton(onClick = onReturnToPhone) { returnToPhoneLabel() }
            }
        }

        Spacer(Modifier.height(20.dp))
        // Merging is the primary action and creating a separate account the outlined secondary
        // one; both launch coordinator calls from the parent screen.
        SysaTraPrimaryButton(
            onClick = onMerge,
            modifier = Modifier.fillMaxWidth(),
        ) { mergeAccountLabel() }

        Spacer(Modifier.height(12.dp))
        OutlinedButton(
            onClick = onCreateSeparate,
            modifier = Modifier.fillMaxWidth(),
        ) { separateAccountLabel() }

        Spacer(Modifier.height(12.dp))
        Text(
            text = stringResource(R.string.auth_new_account_independent),
            color = SysaTraColors.textTertiary,
            fontSize = 11.sp,
        )
    }
}

/**
 * Each helper from here down renders one fixed string resource as Text and is used in the top bar
 * and button slots above.
 */
@Composable
private fun authTopBarTitle() {
    Text(stringResource(R.string.auth_wechat_login), fontWeight = FontWeight.SemiBold)
}

@Composable
private fun closeLabel() {
    Text(stringResource(R.string.auth_cancel), color = SysaTraColors.textSecondary)
}

@Composable
private fun retryLabel() {
    Text(stringResource(R.string.auth_retry))
}

@Composable
private fun returnToPhoneLabel() {
    Text(stringResource(R.string.auth_resend_code_again))
}

@Composable
private fun mergeAccountLabel() {
    Text(stringResource(R.string.auth_bind_and_login))
}

@Composable
private fun separateAccountLabel() {
    Text(stringResource(R.string.auth_skip_bind_new))
}
