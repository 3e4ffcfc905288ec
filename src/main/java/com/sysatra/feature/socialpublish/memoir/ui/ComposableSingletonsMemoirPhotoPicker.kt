/*
 * Holds two fixed composable lambdas for the memoir photo picker: a cancel button label and a
 * screen title. Both are built once with the object and reused on each recomposition.
 */
package com.sysatra.feature.socialpublish.memoir.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.R

/** Composable lambda singletons. */
internal object ComposableSingletonsMemoirPhotoPickerKt {

    /**
     * The RowScope receiver fits a button content slot; unlike the library screen's cancel label,
     * this one uses the primary color.
     */
    val cancelButtonText: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.memoir_common_cancel), color = SysaTraColors.primary) }


    val titleText: @Composable () -> Unit = { Text(text = stringResource(R.string.memoir_picker_title), color = SysaTraColors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) }
}
