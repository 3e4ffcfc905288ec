/*
 * Collects fixed slot content for the person detail screen as shared composable lambdas: a back
 * icon, cancel and add-more labels for row-based button slots, and label and save text with no
 * receiver. Each string is looked up with stringResource at composition time.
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

internal val personDetailBackIcon: @Composable () -> Unit =
@Composable {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.people_cd_back))
        }
internal val personDetailCancelText: @Composable (RowScope.() -> Unit) =
@Composable {
                // Cancel uses the secondary text color and the common module's string, which sets
                // it apart from the primary-colored add-more action.
                Text(stringResource(com.sysatra.feature.common.R.string.common_cancel), color = SysaTraColors.textSecondary)
            }
internal val addMorePhotosText: @Composable (RowScope.() -> Unit) =
@Composable {
                Text(stringResource(R.string.people_add_more_title), color = SysaTraColors.primary)
            }
internal val displayNameLabel: @Composable () -> Unit =
@Composable {
                Text(stringResource(R.string.people_display_name))
            }
internal val saveText: @Composable () -> Unit =
@Composable {
            Text(stringResource(R.string.people_save))
        }
