/*
 * Shows a modal bottom sheet that takes a phone number, asks for a verification code and then
 * confirms the new number. All state lives in the uiState flow of RebindPhoneViewModel. The
 * composable only reads its flags (codeSent, canSend, isSending, countdown, isConfirming,
 * canConfirm, error, completed) and passes each user action to a model method. The model decides
 * which buttons are enabled. When completed turns true, onChanged runs. Dismissing the sheet
 * resets the model before onDismiss is called. rebindPhoneErrorText turns each mapped error into a
 * localized message.
 */
package com.sysatra.feature.profile

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.design.theme.SysaTraRadius

/**
 * sessionId becomes part of the hiltViewModel key, so each distinct value gets its own ViewModel
 * instance in the same store. With the default 0 the key is "rebind-phone-0". Passing a new
 * sessionId gives a fresh model instead of reusing one that still holds old input.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RebindPhoneSheet(
    onDismiss: () -> Unit,
    onChanged: () -> Unit,
    sessionId: Int = 0,
    model: RebindPhoneViewModel = hiltViewModel(key = "rebind-phone-$sessionId"),
) {
    // collectAsStateWithLifecycle gathers the flow only while the lifecycle is at least STARTED,
    // so no updates are read while the screen is in the background.
    val state by model.uiState.collectAsStateWithLifecycle()
    // skipPartiallyExpanded = true opens the sheet straight to full height, with no half-expanded
    // stop where the input fields could sit below the fold.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // The effect is keyed on completed, so it restarts only when that flag changes value.
    // onChanged fires on the change to true, not on every recomposition.
    LaunchedEffect(state.completed) {
        if (state.completed) {
            onChanged()
        }
    }

    ModalBottomSheet(
        // Closing drops the entered number and code and stops the resend countdown.
        onDismissRequest = {
            model.reset()
            onDismiss()
        },
        sheetState = sheetState,
        containerColor = SysaTraColors.surface,
    ) {
        // verticalScroll keeps every control reachable when the keyboard or a short screen leaves
        // too little height for the column.
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
                .padding(bottom = 28.dp),
        ) {
            Text(
                text = stringResource(R.string.rebind_phone_title),
                color = SysaTraColors.textPrimary,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.rebind_phone_hint),
                color = SysaTraColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(modifier = Modifier.height(16.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The prefix is a fixed label drawn outside the text field, so phoneDigits holds
                // only the digits typed after it. Its border and 14.dp vertical padding make it
                // look like a box next to the outlined field.
                Text(
                    text = "+86",
                    color = SysaTraColors.textSecondary,
                    modifier = Modifier
                        .border(1.dp, SysaTraColors.border, RoundedCornerShape(SysaTraRadius.sm.dp))
                        .padding(horizontal = 12.dp, vertical = 14.dp),
                )
                // Once codeSent is true, this field stops taking input. The only way back to
                // editing the number is the button below, which calls editNumber.
                OutlinedTextField(
                    value = state.phoneDigits,
                    onValueChange = model::updatePhoneDigits,
                    modifier = Modifier.weight(1f),
                    enabled = !state.codeSent,
                    placeholder = { Text(stringResource(R.string.rebind_phone_number_placeholder)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
            }

            // Two phases share this spot. Before a code is sent it shows the send button, and
            // after that it shows the edit link and the code field. While codeSent is true, no
            // send button is drawn at all.
            if (state.codeSent) {
                TextButton(onClick = model::editNumber) {
                    Text(stringResource(R.string.rebind_phone_edit_number))
                }
                Spacer(modifier = Modifier.height(4.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Text(
                        text = stringResource(R.string.rebind_phone_code_placeholder),
                        color = SysaTraColors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(modifier = Modifier.weight(1f))
                    Text(
                        text = stringResource(R.string.rebind_phone_code_valid_duration),
                        color = SysaTraColors.textTertiary,
                        fontSize = 11.sp,
                    )
                }
                Spacer(modifier = Modifier.height(6.dp))
                // The code field is locked while isConfirming is true, so the code cannot change
                // while a confirm request is in flight.
                OutlinedTextField(
                    value = state.code,
                    onValueChange = model::updateCode,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.isConfirming,
                    placeholder = { Text(stringResource(R.string.rebind_phone_code_input_placeholder)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
            } else {
                Spacer(modifier = Modifier.height(16.dp))
                // Whether the button can be pressed is decided entirely by canSend from the model.
                // This composable never combines isSending or countdown itself.
                SysaTraPrimaryButton(
                    onClick = model::sendCode,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = state.canSend,
                ) {
                    // The checks run in a fixed order: the spinner wins over the countdown, and
                    // the countdown wins over the plain label. For example, after editNumber with
                    // isSending false and countdown 42, the button shows the resend text with 42.
                    // At countdown 0 it shows the send label.
                    if (state.isSending) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = SysaTraColors.surface,
                            strokeWidth = 2.dp,
                        )
                    } else if (state.countdown > 0) {
                        Text(stringResource(R.string.rebind_phone_resend_countdown, state.countdown))
                    } else {
                        Text(stringResource(R.string.rebind_phone_send_code))
                    }
                }
            }

            // The error line appears under whichever phase is active. When error is null, both the
            // message and its spacer are left out.
            state.error?.let { mapped ->
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = rebindPhoneErrorText(mapped),
                    color = SysaTraColors.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text(
                text = stringResource(R.string.rebind_phone_footnote),
                color = SysaTraColors.textTertiary,
                fontSize = 11.sp,
                modifier = Modifier.padding(top = 12.dp),
            )

            Spacer(modifier = Modifier.height(16.dp))
            // The confirm button is drawn in both phases. Whether it can be pressed depends only
            // on canConfirm, and while isConfirming is true a spinner replaces its label.
            SysaTraPrimaryButton(
                onClick = model::confirm,
                modifier = Modifier.fillMaxWidth(),
                enabled = state.canConfirm,
            ) {
                if (state.isConfirming) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = SysaTraColors.surface,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text(stringResource(R.string.rebind_phone_confirm))
                }
            }

            Spacer(modifier = Modifier.height(8.dp))
        }
    }
}

/**
 * This when is used as an expression without an else branch, so it must list every kind of
 * RebindPhoneErrorKind. Adding a new kind will not compile until a branch for it is added here.
 */
@Composable
private fun rebindPhoneErrorText(error: RebindPhoneMappedError): String =
    when (error.kind) {
        RebindPhoneErrorKind.Taken -> stringResource(R.string.rebind_phone_taken)
        RebindPhoneErrorKind.Same -> stringResource(R.string.rebind_phone_same)
        RebindPhoneErrorKind.None -> stringResource(R.string.rebind_phone_none)
        // Only RateLimited fills its string's placeholder, using error.seconds. For example,
        // seconds 30 puts 30 into the message, while the other kinds ignore seconds.
        RebindPhoneErrorKind.RateLimited -> stringResource(R.string.rebind_phone_rate_limited, error.seconds)
        RebindPhoneErrorKind.Generic -> stringResource(R.string.rebind_phone_generic_failure)
    }
