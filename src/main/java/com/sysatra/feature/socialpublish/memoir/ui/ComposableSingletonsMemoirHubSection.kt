/*
 * Holds Compose content lambdas as properties of one object, so each label, title and button body
 * is created once and the same instance is reused wherever it is passed. Each lambda reads its
 * string from the feature's resources when composed, so the text follows the current locale.
 * Lambdas with a RowScope receiver fit button content slots. Plain ones fit title or generic
 * content slots.
 */
package com.sysatra.feature.socialpublish.memoir.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Timeline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.ui.SocialHubUiSpec

internal object ComposableSingletonsMemoirHubSectionKt {
    /**
     * Affirmative label that takes SysaTraColors.primary in place of the button's default content
     * color.
     */
    internal val okButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.memoir_common_ok), color = SysaTraColors.primary)
    }

    /**
     * No color is given, so the label uses the surrounding content color, which sets it apart from
     * the primary-colored affirmative labels.
     */
    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.memoir_common_cancel))
    }

    /**
     * Has no RowScope receiver, so it can fill a title slot that is not a row.
     */
    internal val sketchFailedTitle: @Composable () -> Unit = {
        Text(text = stringResource(R.string.memoir_sketch_failed_title))
    }

    internal val sketchRetryButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.memoir_sketch_retry_action),
            color = SysaTraColors.primary
        )
    }

    /**
     * Uses the shared emphasis style from SocialHubUiSpec, matching the text weight in
     * timelineGenerateButtonContent.
     */
    internal val sketchGenerateButtonText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.memoir_sketch_generate_action),
            style = SocialHubUiSpec.emphasisBodyTextStyle,
        )
    }

    /**
     * The icon has no content description because the text beside it carries the meaning. Whether
     * the icon, the 6 dp spacer and the text sit side by side depends on the layout of the
     * caller's slot.
     */
    internal val timelineGenerateButtonContent: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Timeline,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Spacer(modifier = Modifier.size(6.dp))
        Text(
            text = stringResource(R.string.memoir_hub_generate_action),
            style = SocialHubUiSpec.emphasisBodyTextStyle,
        )
    }

    internal val creditSpendConfirmTitle: @Composable () -> Unit = {
        Text(text = stringResource(R.string.memoir_credit_spend_confirm_title))
    }

    /**
     * Same output as okButtonText, but a separate instance; editing one leaves the other
     * unchanged.
     */
    internal val secondOkButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.memoir_common_ok), color = SysaTraColors.primary)
    }

    internal val confirmButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.memoir_common_confirm), color = SysaTraColors.primary)
    }

    internal val generationEntryButtonText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.memoir_generation_entry))
    }

    /**
     * Provides only the text content; how it is shown as a toast is left to the caller.
     */
    internal val generationEntryLockedToastText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.memoir_generation_entry_locked_toast))
    }
}
