package com.sysatra.feature.socialpublish.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.sysatra.feature.socialpublish.domain.LongformArticleCopy

/** Asks before a long-form job spends [credits] of the [creditsRemaining] balance. */
@Composable
fun LongformCreditSpendConfirmDialog(
    credits: Int,
    creditsRemaining: Int,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val resources = LocalContext.current.resources
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(LongformArticleCopy.creditSpendConfirmTitleRes())) },
        text = { Text(LongformArticleCopy.creditSpendConfirmMessage(resources, credits, creditsRemaining)) },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(stringResource(LongformArticleCopy.creditSpendConfirmRes()))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(LongformArticleCopy.cancelRes()))
            }
        },
    )
}
