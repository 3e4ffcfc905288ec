/*
 * Turns SharedToast and SharedError values into display strings, and both go through
 * formatSharedRes to resolve their resource id and args.
 */
package com.sysatra.feature.shared

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

// These helpers only localize an already-constructed notice.

@Composable
fun sharedToastText(toast: SharedToast): String = when (toast) {
    is SharedToast.Res -> formatSharedRes(toast.id, toast.args)
}

@Composable
fun sharedErrorText(error: SharedError): String = when (error) {
    is SharedError.Res -> formatSharedRes(error.id, error.args)
}

/**
 * With no args it calls the one-argument stringResource, and otherwise the list is spread as
 * varargs.
 */
@Composable
fun formatSharedRes(@StringRes id: Int, args: List<Any>): String =
    if (args.isEmpty()) stringResource(id) else stringResource(id, *args.toTypedArray())
