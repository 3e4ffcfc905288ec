/*
 * Shows a modal bottom sheet that follows one payment through the phases of a BillingPayUiState.
 * While the payment runs, the sheet shows a spinning indicator, a title, a message and a three-row
 * step list. Once the state reports it is terminal, it shows a check or cross icon and a Done
 * button instead. The phase picks the title and icon, and stepIndex turns it into the position
 * that PayStepRow compares each row against. Closing is reported through onDismiss only while
 * isTerminal is true, and the optional onAction is offered only in the Paying phase.
 */
package com.sysatra.feature.billing

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraRadius

/** Labels of the step list shown while a payment is still running. */
private val PAY_STEP_RES = listOf(
    R.string.billing_pay_step_create,
    R.string.billing_pay_step_wechat,
    R.string.billing_pay_step_confirm,
)

/**
 * Maps a phase to the index in PAY_STEP_RES that counts as current; rows before it show as done.
 * Checking and Creating share the first step, and Success shares the last with Confirming. Failed
 * and Cancelled get 1, but the step list is drawn only while the state is not terminal.
 */
private fun BillingPayPhase.stepIndex(): Int = when (this) {
    BillingPayPhase.Checking, BillingPayPhase.Creating -> 0
    BillingPayPhase.Paying -> 1
    BillingPayPhase.Confirming, BillingPayPhase.Success -> 2
    BillingPayPhase.Failed, BillingPayPhase.Cancelled -> 1
}

/**
 * Draws the sheet for the given state. onDismiss is called from a dismiss request or the Done
 * button, and onAction, when given, backs the extra button in the Paying phase.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BillingPayProgressSheet(
    state: BillingPayUiState,
    onDismiss: () -> Unit,
    onAction: (() -> Unit)? = null,
) {
    // Returns before any remember call. Hiding the sheet therefore drops its sheet state and
    // spinner, and both start fresh the next time visible turns true.
    if (!state.visible) return

    // Opens fully expanded, never at a half height.
    // Hiding is refused until the payment is terminal, so a swipe cannot slide the sheet away.
    val isTerminal by rememberUpdatedState(state.isTerminal)
    // The sheet state keeps this lambda from its first composition, so it reads isTerminal through
    // rememberUpdatedState to see the latest state rather than the value it started with.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { it != SheetValue.Hidden || isTerminal },
    )
    val stepIndex = state.phase.stepIndex()
    // Only the three end phases have their own titles; any other phase shares the processing
    // title.
    val title = stringResource(
        when (state.phase) {
            BillingPayPhase.Success -> R.string.billing_pay_success
            BillingPayPhase.Failed -> R.string.billing_pay_failed
            BillingPayPhase.Cancelled -> R.string.billing_pay_cancelled
            else -> R.string.billing_pay_processing
        },
    )
    // A non-blank message from the state wins. Null, empty or whitespace-only text such as "  "
    // falls back to the phase's own label from labelRes.
    val message = state.message?.takeIf { it.isNotBlank() }
        ?: stringResource(state.phase.labelRes())

    // Dismiss requests are passed on only once the state is terminal. Together with
    // confirmValueChange above, this keeps the sheet up while the payment runs.
    ModalBottomSheet(
        onDismissRequest = { if (state.isTerminal) onDismiss() },
        sheetState = sheetState,
        containerColor = SysaTraColors.background,
    ) {
        // The zero vertical padding plus the following bottom padding leaves 32 dp below the
        // content and nothing above it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 0.dp)
                .padding(bottom = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The header follows the phase. Success gets a check on primary, and Failed and
            // Cancelled get a cross on warning, each inside a 56 dp circle tinted at 12% alpha.
            // Any other phase shows the spinner.
            when (state.phase) {
                BillingPayPhase.Success -> Box(
                    modifier = Modifier
                        .size(56.dp)
                        .clip(CircleShape)
                        .background(SysaTraColors.primary.copy(alpha = 0.12f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Filled.Check,
                        contentDescription = null,
                        tint = SysaTraColors.primary,
                    )
                }
                BillingPayPhase.Failed, BillingPayPhase.Cancelled -> Box(
                    modifier = Modifier
                        .size(56.dp)
                        .clip(CircleShape)
                        .background(SysaTraColors.warning.copy(alpha = 0.12f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = null,
                        tint = SysaTraColors.warning,
                    )
                }
                else -> {
                    // The infinite transition turns rotation from 0 to 360 degrees every 900 ms at
                    // a constant rate. rotate applies it to the indicator on top of the
                    // indicator's own indeterminate animation.
                    val transition = rememberInfiniteTransition(label = "paySpinner")
                    val rotation by transition.animateFloat(
                        initialValue = 0f,
                        targetValue = 360f,
                        animationSpec = infiniteRepeatable(
                            animation = tween(900, easing = LinearEasing),
                        ),
                        label = "rotation",
                    )
                    CircularProgressIndicator(
                        modifier = Modifier
                            .size(48.dp)
                            .rotate(rotation),
                        color = SysaTraColors.primary,
                        strokeWidth = 3.dp,
                    )
                }
            }

            Spacer(Modifier.height(16.dp))

            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )

            Text(
                text = message,
                modifier = Modifier.padding(top = 8.dp),
                color = SysaTraColors.textSecondary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )

            // Running states show the step list, a note and, in Paying, an optional button;
            // terminal states show only the Done button.
            if (!state.isTerminal) {
                Spacer(Modifier.height(24.dp))

                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Each row gets its position and the shared stepIndex. In Paying, for example,
                    // stepIndex 1 marks row 0 done, row 1 current and row 2 pending. In
                    // Confirming, rows 0 and 1 are done and row 2 is current.
                    PAY_STEP_RES.forEachIndexed { index, labelRes ->
                        PayStepRow(
                            index = index,
                            label = stringResource(labelRes),
                            currentStep = stepIndex,
                        )
                    }
                }

                Text(
                    text = stringResource(R.string.billing_pay_keep_open),
                    modifier = Modifier.padding(top = 16.dp),
                    color = SysaTraColors.textTertiary,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelSmall,
                )

                // Needs both the Paying phase and a non-null onAction; if either is missing, the
                // button is left out.
                if (state.phase == BillingPayPhase.Paying && onAction != null) {
                    TextButton(
                        onClick = onAction,
                        modifier = Modifier.padding(top = 8.dp),
                    ) {
                        Text(stringResource(R.string.billing_buy_button))
                    }
                }
            } else {
                Spacer(Modifier.height(20.dp))

                // This branch runs only when isTerminal is true, and the button calls onDismiss
                // directly, without going through the sheet's dismiss request.
                Button(
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(SysaTraRadius.sm.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = SysaTraColors.primary,
                        contentColor = SysaTraColors.surface,
                    ),
                ) {
                    Text(stringResource(R.string.billing_pay_done))
                }
            }
        }
    }
}

/**
 * Draws one step as a 28 dp circle next to its label, styled by comparing its index with the
 * current step. A done row gets a filled primary circle with a check, and the current row gets a
 * light primary tint with its number. A later row gets a faded border-colored circle.
 */
@Composable
private fun PayStepRow(
    index: Int,
    label: String,
    currentStep: Int,
) {
    // When both flags are false, the row is a later, not yet reached step.
    val isDone = index < currentStep
    val isCurrent = index == currentStep

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(CircleShape)
                .background(
                    when {
                        isDone -> SysaTraColors.primary
                        isCurrent -> SysaTraColors.primary.copy(alpha = 0.15f)
                        else -> SysaTraColors.border.copy(alpha = 0.5f)
                    },
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (isDone) {
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = SysaTraColors.surface,
                )
            } else {
                // Shows the 1-based step number, so index 0 reads "1"; it is blue only for the
                // current row.
                Text(
                    text = "${index + 1}",
                    style = MaterialTheme.typography.labelSmall,
                    color = if (isCurrent) SysaTraColors.primary else SysaTraColors.textTertiary,
                    fontWeight = FontWeight.Bold,
                )
            }
        }

        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            color = when {
                // Done and current labels use primary text and later ones tertiary text; only the
                // current label is semi-bold.
                isDone || isCurrent -> SysaTraColors.textPrimary
                else -> SysaTraColors.textTertiary
            },
            fontWeight = if (isCurrent) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}
