/*
 * Holds the hidden-people sheet's fixed slot content as top-level composable lambdas, so each one
 * is a single shared instance that callers pass into app-bar or RowScope button slots. Text is
 * resolved with stringResource when composed, so it follows the current configuration.
 */
@file:Suppress("TooManyFunctions", "ModifierConstructorMissingDefaultValue")

package com.sysatra.feature.people

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.sysatra.core.design.theme.SysaTraColors

internal val hiddenPeopleTitle: @Composable () -> Unit =
    @Composable {
        Text(stringResource(R.string.people_hidden_title))
    }
internal val hiddenPeopleCloseIcon: @Composable () -> Unit =
    @Composable {
        // The AutoMirrored arrow flips for right-to-left layouts, and accessibility services read
        // out its description string.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.people_cd_close))
    }
internal val hiddenPeopleDoneText: @Composable (RowScope.() -> Unit) =
    @Composable {
        Text(stringResource(R.string.people_done), color = SysaTraColors.primary)
    }
internal val hiddenPeopleRestoreText: @Composable (RowScope.() -> Unit) =
    @Composable {
        Text(stringResource(R.string.people_restore), color = SysaTraColors.primary)
    }
