/*
 * Supplies the bulk-remove sheet's cancel label as one shared composable lambda for a RowScope
 * content slot.
 */
@file:Suppress("TooManyFunctions", "ModifierConstructorMissingDefaultValue")

package com.sysatra.feature.people

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.sysatra.core.design.theme.SysaTraColors

internal val bulkRemoveCancelText: @Composable (RowScope.() -> Unit) =
@Composable {
        // The cancel string comes from the common feature module's resources rather than this
        // module's R, and uses bodyLarge typography.
        Text(stringResource(com.sysatra.feature.common.R.string.common_cancel), color = SysaTraColors.primary, style = MaterialTheme.typography.bodyLarge)
    }
