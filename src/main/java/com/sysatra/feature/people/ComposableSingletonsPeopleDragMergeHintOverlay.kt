/*
 * Keeps the drag-merge hint's acknowledge label as one shared composable lambda whose RowScope
 * receiver suits row-based button content, drawn in the primary color.
 */
@file:Suppress("TooManyFunctions", "ModifierConstructorMissingDefaultValue")

package com.sysatra.feature.people

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.sysatra.core.design.theme.SysaTraColors

internal val gotItText: @Composable (RowScope.() -> Unit) =
@Composable {
        Text(stringResource(R.string.people_got_it), color = SysaTraColors.primary)
    }
