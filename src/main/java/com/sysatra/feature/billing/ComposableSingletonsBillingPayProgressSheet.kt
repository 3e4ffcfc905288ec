/*
 * Defines two composable lambdas, each a RowScope content slot that renders one localized string
 * through stringResource at composition time, so callers can pass them directly as a row's
 * content.
 */
package com.sysatra.feature.billing

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.sysatra.core.design.theme.SysaTraColors

/**
 * Cached composable button contents for the pay progress sheet.
 */
internal val payDoneText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.billing_pay_done),
            fontWeight = FontWeight.SemiBold,
        )
    }

/**
 * Unlike the done text, this keeps the default font weight and uses the secondary text color from
 * SysaTraColors.
 */
internal val payCancelText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.billing_pay_cancel),
            color = SysaTraColors.textSecondary,
        )
    }
