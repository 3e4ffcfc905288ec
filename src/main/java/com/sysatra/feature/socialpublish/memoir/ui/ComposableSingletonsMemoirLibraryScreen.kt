/*
 * Holds fixed composable slot content for the memoir library screen: a title and back icon for a
 * top bar, plus the title, body and two button labels of a delete confirmation. Each lambda is
 * built once when the object initializes, so passing it as slot content hands over the same
 * instance on every recomposition. All text is read from string resources, so it follows the app's
 * current locale.
 */
package com.sysatra.feature.socialpublish.memoir.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.R

/** Composable lambda singletons. */
internal object ComposableSingletonsMemoirLibraryScreenKt {

    val deleteConfirmBody: @Composable () -> Unit = { Text(text = stringResource(R.string.memoir_library_delete_confirm_body)) }


    val titleText: @Composable () -> Unit = { Text(text = stringResource(R.string.memoir_library_title), color = SysaTraColors.textPrimary, fontWeight = FontWeight.SemiBold) }


    /**
     * The icon passes a null contentDescription, so accessibility services get no label for it
     * from this lambda.
     */
    val backIcon: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = SysaTraColors.textPrimary) }


    val deleteConfirmTitle: @Composable () -> Unit = { Text(text = stringResource(R.string.memoir_library_delete_confirm_title)) }


    /**
     * The RowScope receiver lets this be passed where a button's content slot expects a RowScope
     * lambda; the error color sets delete apart from cancel.
     */
    val deleteButtonText: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.memoir_library_delete_action), color = SysaTraColors.error) }


    val cancelButtonText: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.memoir_common_cancel), color = SysaTraColors.textSecondary) }
}
