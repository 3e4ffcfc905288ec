/*
 * Renders the sign-in screen and runs the phone-number SMS sign-in flow. AuthLoginScreen decides
 * which flow is open, the phone sheet or the WeChat flow, and owns a PhoneSignInSessionState that
 * it passes to PhoneSignInSheet. The sheet's buttons call sendPhoneCode and verifyPhoneCode. These
 * launch coroutines on the sheet's scope, call the repository, and write progress, errors and the
 * resend countdown back into that shared state. Overall loading and error come from the caller and
 * are only read here, except that the WeChat button clears the error through onError. A successful
 * phone or WeChat login resets its session object, closes its flow, then calls onLoggedIn.
 */
package com.sysatra.feature.auth

import android.content.Intent
import android.net.Uri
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.components.OfflineBanner
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.design.theme.SysaTraRadius
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.core.network.NetworkMonitor
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Login progress is hoisted: loading and error are read from parameters, and the only write made
 * in this function is onError(null) from the WeChat button.
 */
@Composable
fun AuthLoginScreen(
    repository: SysaTraRepository,
    networkMonitor: NetworkMonitor,
    weChatCoordinator: WeChatLoginCoordinator,
    loading: Boolean,
    error: String?,
    onLoadingChange: (Boolean) -> Unit,
    onError: (String?) -> Unit,
    onLoggedIn: () -> Unit,
) {
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED, so
    // isOnline only updates while the screen is at least started.
    val isOnline by networkMonitor.isOnline.collectAsStateWithLifecycle()
    var showPhoneSheet by remember { mutableStateOf(false) }
    var showWeChatFlow by remember { mutableStateOf(false) }
    // Remembered here rather than inside PhoneSignInSheet, so typed digits, the sent-code flag and
    // the countdown survive closing and reopening the sheet. In this function it is cleared only
    // on successful phone login.
    val phoneSession = remember { PhoneSignInSessionState() }
    val wechatAvailable = weChatCoordinator.isWeChatAvailable()
    // Both login buttons share this one flag, so connectivity and the caller's loading state
    // enable or disable them together.
    val buttonsEnabled = AuthLoginPolicy.buttonsEnabled(isOnline, loading)

    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(SysaTraColors.background)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (AuthLoginPolicy.shouldShowOfflineBanner(isOnline)) {
                OfflineBanner(modifier = Modifier.padding(top = 12.dp))
            }
            // The top gap shrinks from 64dp to 24dp when offline, because the offline banner above
            // it already takes up part of that space.
            Spacer(Modifier.height(if (isOnline) 64.dp else 24.dp))
            Text("🖼️", fontSize = 48.sp)
            Spacer(Modifier.height(16.dp))
            Text(
                "SysaTra",
                style = MaterialTheme.typography.headlineMedium.copy(
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                ),
                color = SysaTraColors.textPrimary,
            )
            Spacer(Modifier.height(48.dp))
            Text(
                stringResource(R.string.auth_tagline),
                color = SysaTraColors.textSecondary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge.copy(fontSize = 17.sp),
            )
            Spacer(Modifier.height(16.dp))
            Surface(shape = RoundedCornerShape(50), color = SysaTraColors.secondarySubtle) {
                Row(
                    modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("✓", color = SysaTraColors.secondary, fontWeight = FontWeight.Bold)
                    Text(
                        stringResource(R.string.auth_lifetime_32gb),
                        color = SysaTraColors.secondary,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            Spacer(Modifier.height(40.dp))
            // When the coordinator reports WeChat as unavailable, the WeChat button and its
            // trailing spacer are left out entirely, so the phone button comes first.
            if (wechatAvailable) {
                // The WeChat click clears any earlier error before opening the flow. The phone
                // button only opens its sheet and leaves the error text as it is.
                AuthOutlinedLoginButton(
                    text = stringResource(R.string.auth_wechat_login),
                    icon = { Text("💬", fontSize = 20.sp) },
                    enabled = buttonsEnabled,
                    onClick = {
                        onError(null)
                        showWeChatFlow = true
                    },
                )
                Spacer(Modifier.height(12.dp))
            }
            AuthOutlinedLoginButton(
                text = stringResource(R.string.auth_phone_login),
                icon = { Text("📱", fontSize = 20.sp) },
                enabled = buttonsEnabled,
                onClick = { showPhoneSheet = true },
            )
            if (error != null) {
                Spacer(Modifier.height(12.dp))
                Text(error, color = SysaTraColors.error, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(24.dp))
            AuthLegalFooter()
            Spacer(Modifier.height(32.dp))
        }
        // Drawn after the Column inside the same Box, so this dimmed layer and the progress card
        // sit on top of the content while the caller's loading flag is true.
        if (loading) {
            Box(
                modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.25f)),
                contentAlignment = Alignment.Center,
            ) {
                Surface(shape = RoundedCornerShape(SysaTraRadius.md.dp), color = SysaTraColors.surface) {
                    Column(
                        modifier = Modifier.padding(20.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        CircularProgressIndicator(color = SysaTraColors.primary)
                        Spacer(Modifier.height(12.dp))
                        Text(stringResource(R.string.auth_logging_in), color = SysaTraColors.textSecondary, fontSize = 13.sp)
                    }
                }
            }
        }
    }

    // The sheet and the WeChat flow are composed outside the Box and only while their flag is
    // true, so setting the flag to false is what closes them.
    if (showPhoneSheet) {
        // On success the session is cleared before the sheet is hidden, so a later visit starts
        // with empty fields; control then passes to the caller.
        PhoneSignInSheet(
            repository = repository,
            state = phoneSession,
            onDismiss = { showPhoneSheet = false },
            onLoggedIn = {
                phoneSession.clearAfterSuccess()
                showPhoneSheet = false
                onLoggedIn()
            },
        )
    }
    if (showWeChatFlow) {
        // Both exits call reset on the coordinator so the next WeChat attempt starts from a reset
        // coordinator. Dismiss resets before hiding, and success hides first.
        WeChatLoginFlowScreen(
            coordinator = weChatCoordinator,
            repository = repository,
            onDismiss = {
                weChatCoordinator.reset()
                showWeChatFlow = false
            },
            onLoggedIn = {
                showWeChatFlow = false
                weChatCoordinator.reset()
                onLoggedIn()
            },
        )
    }
}

@Composable
private fun AuthLegalFooter() {
    val context = LocalContext.current
    // Keyed on context, so the lambda is rebuilt only if the context changes. runCatching swallows
    // failures from startActivity, for example when no app handles the VIEW intent, so a failed
    // launch is ignored rather than thrown.
    val openUrl = remember(context) {
        { url: String ->
            runCatching {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        }
    }
    val linkStyle = MaterialTheme.typography.bodySmall.copy(fontSize = 11.sp)
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            text = stringResource(R.string.auth_legal_prefix),
            color = SysaTraColors.textTertiary,
            textAlign = TextAlign.Center,
            style = linkStyle,
        )
        // Terms and privacy sit in one row with the connector text between them; only the two link
        // texts are clickable.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stringResource(R.string.auth_legal_terms),
                color = SysaTraColors.primary,
                modifier = Modifier.clickable { openUrl("https://app.example/legal/terms.html") },
                style = linkStyle,
            )
            Text(
                text = stringResource(R.string.auth_legal_and),
                color = SysaTraColors.textTertiary,
                style = linkStyle,
            )
            Text(
                text = stringResource(R.string.auth_legal_privacy),
                color = SysaTraColors.primary,
                modifier = Modifier.clickable { openUrl("https://app.example/legal/privacy.html") },
                style = linkStyle,
            )
        }
    }
}

@Composable
private fun AuthOutlinedLoginButton(
    text: String,
    icon: @Composable () -> Unit,
    onClick: () -> Unit,
    enabled: Boolean,
) {
    // Full width and a fixed 50dp height keep every login button the same size. Only the disabled
    // container color is overridden; the other disabled colors keep the Material defaults.
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(50.dp),
        enabled = enabled,
        shape = RoundedCornerShape(SysaTraRadius.md.dp),
        border = androidx.compose.foundation.BorderStroke(1.5.dp, SysaTraColors.border),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = SysaTraColors.surface,
            contentColor = SysaTraColors.textPrimary,
            disabledContainerColor = SysaTraColors.surface.copy(alpha = 0.6f),
        ),
    ) {
        icon()
        // Two leading spaces separate the label from the icon composable, in place of a Spacer.
        Text("  $text", style = MaterialTheme.typography.bodyLarge.copy(fontSize = 17.sp, fontWeight = FontWeight.SemiBold))
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PhoneSignInSheet(
    repository: SysaTraRepository,
    state: PhoneSignInSessionState,
    onDismiss: () -> Unit,
    onLoggedIn: () -> Unit,
) {
    // This scope is tied to the sheet's composition, so send or verify requests still running are
    // cancelled when the sheet leaves composition. The helpers rethrow that CancellationException
    // instead of reporting it as a failure.
    val scope = rememberCoroutineScope()
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // True only after a code has been sent and while seconds remain. It disables the phone field,
    // so the number cannot change during the resend wait.
    val resendCoolingDown = state.codeSent && state.remainingSeconds > 0
    // Ticks the resend countdown once per second until it reaches zero.
    LaunchedEffect(state.countdownEndsAtElapsed) {
        // Syncs once before the first delay, so the label is correct right away instead of a
        // second later. A new countdownEndsAtElapsed value restarts this effect and cancels the
        // old loop.
        state.syncRemaining()
        while (state.remainingSeconds > 0) {
            delay(1_000L)
            state.syncRemaining()
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .padding(bottom = 28.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                stringResource(R.string.auth_phone_login),
                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                color = SysaTraColors.textPrimary,
            )
            Spacer(Modifier.height(8.dp))
            // Once a code is sent, the subtitle switches to the code-sent message, which shows the
            // formatted digits.
            Text(
                text = if (state.codeSent) {
                    stringResource(R.string.auth_code_sent_to, formatPhoneDigits(state.phoneDigits))
                } else {
                    stringResource(R.string.auth_unregistered_hint)
                },
                style = MaterialTheme.typography.bodySmall.copy(fontSize = 13.sp),
                color = SysaTraColors.textSecondary,
            )
            Spacer(Modifier.height(24.dp))
            Text(stringResource(R.string.auth_phone_label), color = SysaTraColors.textSecondary, fontSize = 12.sp)
            Spacer(Modifier.height(6.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The prefix is display-only text. sendPhoneCode and verifyPhoneCode prepend the
                // same prefix to the digits themselves.
                Text(
                    "+86",
                    modifier = Modifier
                        .border(1.dp, SysaTraColors.border, RoundedCornerShape(SysaTraRadius.sm.dp))
                        .padding(horizontal = 12.dp, vertical = 14.dp),
                    color = SysaTraColors.textSecondary,
                )
                val phoneEnabled = !resendCoolingDown && !state.isSending && !state.isVerifying
                // onValueChange keeps only digits, at most 11, so state.phoneDigits always holds
                // raw digits. For example, pasting "12-345 6789012" stores 12345678901. The visual
                // transformation changes only how the digits are displayed.
                OutlinedTextField(
                    value = state.phoneDigits,
                    onValueChange = { raw ->
                        state.phoneDigits = raw.filter { it.isDigit() }.take(11)
                    },
                    modifier = Modifier.weight(1f),
                    enabled = phoneEnabled,
                    placeholder = { Text(stringResource(R.string.auth_phone_placeholder), color = SysaTraColors.textTertiary) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    visualTransformation = PhoneNumberVisualTransformation(),
                    singleLine = true,
                )
            }
            if (state.codeSent) {
                Spacer(Modifier.height(20.dp))
                Text(stringResource(R.string.auth_code_label), color = SysaTraColors.textSecondary, fontSize = 12.sp)
                Spacer(Modifier.height(6.dp))
                // Code entry is locked while a send or verify call runs. SmsCodeInput's onComplete
                // starts verification, so there is no separate submit button.
                val codeFieldEnabled = !state.isVerifying && !state.isSending
                SmsCodeInput(
                    code = state.code,
                    onCodeChange = { state.code = it },
                    enabled = codeFieldEnabled,
                    onComplete = { verifyPhoneCode(state, scope, repository, onLoggedIn) },
                )
            }
            // localError is an AuthUiError carrying a resource id, not a string, so it is resolved
            // through stringResource when shown.
            state.localError?.let { err ->
                Spacer(Modifier.height(12.dp))
                Text(stringResource(err.messageRes), color = SysaTraColors.error, fontSize = 12.sp)
            }
            Spacer(Modifier.height(20.dp))
            // Sending needs exactly 11 digits, no request in flight, and either no code sent yet
            // or a finished countdown. For example, codeSent with remainingSeconds 0 enables the
            // button with the resend label.
            val sendCodeEnabled = !state.isSending && !state.isVerifying && state.phoneDigits.length == 11 &&
                (!state.codeSent || state.remainingSeconds == 0)
            SysaTraPrimaryButton(
                onClick = { sendPhoneCode(state, scope, repository) },
                modifier = Modifier.fillMaxWidth(),
                enabled = sendCodeEnabled,
            ) {
                // Branch order matters: isSending is checked before the countdown, so the label
                // reads sending while a request runs even if an older countdown is still active.
                val label = when {
                    state.isSending -> stringResource(R.string.auth_sending)
                    state.codeSent && state.remainingSeconds > 0 ->
                        stringResource(R.string.auth_resend_countdown, state.remainingSeconds)
                    state.codeSent -> stringResource(R.string.auth_resend_code)
                    else -> stringResource(R.string.auth_get_code)
                }
                Text(label)
            }
            // This inline spinner covers phone verification. The full-screen overlay in
            // AuthLoginScreen follows only the caller's loading flag.
            if (state.isVerifying) {
                Spacer(Modifier.height(16.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = SysaTraColors.primary,
                        strokeWidth = 2.dp,
                    )
                    Text(stringResource(R.string.auth_logging_in), color = SysaTraColors.textSecondary, fontSize = 13.sp)
                }
            }
        }
    }
}

/**
 * Validates before launching: if normalizePhoneE164 returns null for the prefixed digits, only
 * InvalidPhone is set and no coroutine starts.
 */
private fun sendPhoneCode(
    state: PhoneSignInSessionState,
    scope: kotlinx.coroutines.CoroutineScope,
    repository: SysaTraRepository,
) {
    val e164 = normalizePhoneE164("+86${state.phoneDigits}")
    if (e164 == null) {
        state.localError = AuthUiError.InvalidPhone
        return
    }
    scope.launch {
        // isSending is set inside the coroutine, and the finally block clears it after success,
        // failure or cancellation.
        state.isSending = true
        state.localError = null
        try {
            repository.sendSmsCode(e164)
            // On success the code is emptied and startCountdown is called with 60. This makes
            // resendCoolingDown true, which disables the phone field and the send button until
            // remainingSeconds reaches zero.
            state.codeSent = true
            state.code = ""
            state.startCountdown(60)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            state.localError = AuthUiError.SendFailed
        } finally {
            state.isSending = false
        }
    }
}

private fun verifyPhoneCode(
    state: PhoneSignInSessionState,
    scope: kotlinx.coroutines.CoroutineScope,
    repository: SysaTraRepository,
    onLoggedIn: () -> Unit,
) {
    // Returns without any message when the number does not normalize, when the code is not 6
    // characters long, or when isVerifying is already true.
    val e164 = normalizePhoneE164("+86${state.phoneDigits}") ?: return
    if (state.code.length != 6 || state.isVerifying) return
    scope.launch {
        state.isVerifying = true
        state.localError = null
        try {
            repository.verifySmsCode(e164, state.code)
            // onLoggedIn runs inside the coroutine before the finally block clears isVerifying, so
            // the caller's cleanup and sheet closing happen while verification is still flagged.
            onLoggedIn()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // A failed verification shows LoginFailed and empties the code so the user re-enters
            // all six digits. The sent-code state and the countdown stay as they were.
            state.localError = AuthUiError.LoginFailed
            state.code = ""
        } finally {
            state.isVerifying = false
        }
    }
}
