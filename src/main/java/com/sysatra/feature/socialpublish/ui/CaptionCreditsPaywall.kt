/*
 * Shows the insufficient-credits alert and the full-screen membership dialog from two separate
 * flags, so both can be visible at the same time. The alert's confirm button dismisses the alert
 * and then runs the CTA callback, so the CTA handler runs after the alert's dismiss callback. The
 * membership dialog renders content supplied by the caller. By default that is a placeholder page,
 * and its text button closes the dialog through the same dismiss callback.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.sysatra.core.design.theme.SysaTraColors

/** CaptionCreditsPaywallDialogs — 计次不足付费弹窗与会员占位入口。 */
@Composable
internal fun CaptionCreditsPaywallDialogs(
    showPaywallAlert: Boolean,
    onDismissPaywallAlert: () -> Unit,
    showMembershipSheet: Boolean,
    onDismissMembershipSheet: () -> Unit,
    onPaywallCtaClick: () -> Unit,
    membershipContent: @Composable (onDismiss: () -> Unit) -> Unit = { onDismiss ->
        CaptionCreditsMembershipPlaceholder(onDismiss = onDismiss)
    },
) {
    // Visibility comes only from the caller's flags. Every dismiss path just invokes a callback,
    // so the caller must clear its own flag for a dialog to go away.
    if (showPaywallAlert) {
        AlertDialog(
            onDismissRequest = onDismissPaywallAlert,
            confirmButton = {
                TextButton(onClick = {
                    onDismissPaywallAlert()
                    onPaywallCtaClick()
                }) { Text(stringResource(CaptionCreditsPaywallCopy.alertCtaRes())) }
            },
            dismissButton = {
                TextButton(onClick = onDismissPaywallAlert) {
                    // The cancel button only dismisses the alert and never runs the CTA callback.
                    Text(stringResource(CaptionCreditsPaywallCopy.cancelRes()))
                }
            },
            title = { Text(stringResource(CaptionCreditsPaywallCopy.alertTitleRes())) },
            text = { Text(stringResource(CaptionCreditsPaywallCopy.alertBodyRes())) },
        )
    }
    if (showMembershipSheet) {
        // The content lambda receives onDismissMembershipSheet, the same callback used for
        // onDismissRequest. A close from inside the content and a system dismiss therefore reach
        // the caller the same way.
        Dialog(
            onDismissRequest = onDismissMembershipSheet,
            properties = socialFullScreenDialogProperties(),
        ) {
            EnableFullScreenDialogWindowInsets()
            membershipContent(onDismissMembershipSheet)
        }
    }
}

/** 会员购买占位页。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CaptionCreditsMembershipPlaceholder(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Fills the dialog with the app background colour. The navigation slot holds a text button
    // rather than an icon, and tapping it calls onDismiss.
    Surface(modifier = modifier.fillMaxSize(), color = SysaTraColors.background) {
        SocialFullScreenDialogScaffold(
            topBar = {
                TopAppBar(
                    title = { Text(stringResource(CaptionCreditsPaywallCopy.membershipTitleRes())) },
                    navigationIcon = {
                        TextButton(onClick = onDismiss) {
                            Text(stringResource(CaptionCreditsPaywallCopy.membershipDoneRes()))
                        }
                    },
                )
            },
        ) {
            // Adds 32dp padding on every side and centres its single line of placeholder text
            // horizontally.
            Column(
                modifier = Modifier.fillMaxWidth().padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Text(
                    text = stringResource(CaptionCreditsPaywallCopy.membershipPlaceholderRes()),
                    style = MaterialTheme.typography.bodyLarge,
                    color = SysaTraColors.textPrimary,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/** 「计次不足」提示文案资源。 */
internal fun captionCreditsInsufficientHintRes(): Int = CaptionCreditsPaywallCopy.insufficientHintRes()
