/*
 * Turns billing errors and toasts into display text by resolving their string resource with any
 * format arguments; the composable overload reads resources from the current Compose context.
 */
package com.sysatra.feature.billing

import android.content.res.Resources
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

@Composable
fun billingErrorText(error: BillingError): String =
    billingErrorText(LocalContext.current.resources, error)

fun billingToastText(res: Resources, toast: BillingToast): String =
    when (toast) {
        is BillingToast.Res -> formatBillingRes(res, toast.id, toast.args)
    }

fun billingErrorText(res: Resources, error: BillingError): String =
    when (error) {
        is BillingError.Res -> formatBillingRes(res, error.id, error.args)
    }

fun formatBillingRes(
    res: Resources,
    @StringRes id: Int,
    args: List<Any>,
): String =
    if (args.isEmpty()) res.getString(id) else res.getString(id, *args.toTypedArray())
