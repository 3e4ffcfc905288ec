/*
 * Holds the fixed text and icon content for the publish material library screen as lambdas, built
 * once when the object is first used. Each lambda looks up its string through
 * PublishMaterialLibraryCopy at composition time, so the shown text follows the current locale.
 * Plain `() -> Unit` lambdas fit title, text and icon slots. `RowScope` lambdas fit slots that lay
 * their content out in a row, such as button content.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.RemoveCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.sysatra.core.design.theme.SysaTraColors

object ComposableSingletonsPublishMaterialLibraryScreenKt {
    internal val titleText: @Composable () -> Unit = { Text(text = stringResource(id = PublishMaterialLibraryCopy.titleRes()), color = SysaTraColors.textPrimary, style = SocialHubUiSpec.sectionLabelTextStyle.copy(fontWeight = FontWeight.SemiBold)) }

    /**
     * The icon's content description comes from the done string, so screen readers announce that
     * string rather than a back label.
     */
    internal val backIcon: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(id = PublishMaterialLibraryCopy.doneRes())) }

    internal val okButtonText: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = PublishMaterialLibraryCopy.okRes()), color = SysaTraColors.primary) }

    internal val removeButtonText: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = PublishMaterialLibraryCopy.removeActionRes()), color = SysaTraColors.error) }

    internal val cancelButtonText: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = PublishMaterialLibraryCopy.cancelRes()), color = SysaTraColors.primary) }

    internal val removeConfirmTitle: @Composable () -> Unit = { Text(text = stringResource(id = PublishMaterialLibraryCopy.removeConfirmTitleRes())) }

    internal val removeConfirmBody: @Composable () -> Unit = { Text(text = stringResource(id = PublishMaterialLibraryCopy.removeConfirmBodyRes())) }

    /**
     * Same content as okButtonText, kept as a separate instance for a second dialog.
     */
    internal val secondOkButtonText: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = PublishMaterialLibraryCopy.okRes()), color = SysaTraColors.primary) }

    /**
     * Same content as cancelButtonText, kept as a separate instance for the second dialog.
     */
    internal val secondCancelButtonText: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = PublishMaterialLibraryCopy.cancelRes()), color = SysaTraColors.primary) }

    /**
     * The padding of 24dp at the start and 16dp at the top is set here, so the slot that shows
     * this title adds no spacing of its own.
     */
    internal val confirmDateTitle: @Composable () -> Unit = { Text(text = stringResource(id = PublishMaterialLibraryCopy.confirmDateTitleRes()), modifier = Modifier.padding(start = 24.dp, top = 16.dp)) }

    internal val pickButtonText: @Composable () -> Unit = { Text(text = stringResource(id = PublishMaterialLibraryCopy.pickRes())) }

    internal val analyzingCancelButtonText: @Composable () -> Unit = { Text(text = stringResource(id = PublishMaterialLibraryCopy.analyzingCancelRes())) }

    /**
     * The icon is fixed at 20dp and tinted with the secondary text color.
     */
    internal val removeIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.RemoveCircle, contentDescription = stringResource(id = PublishMaterialLibraryCopy.removeA11yRes()), modifier = Modifier.size(20.dp), tint = SysaTraColors.textSecondary) }
}
