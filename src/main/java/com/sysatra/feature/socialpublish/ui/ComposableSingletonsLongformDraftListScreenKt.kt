/*
 * Holds fixed composable lambdas for the long-form drafts list as fields of one object, so each
 * lambda is created once and the same instance is handed out on every recomposition. None of them
 * reads outside state; each looks up its text through a resource id from LongformArticleCopy when
 * it composes, so the text follows the current locale. The receiver type of each lambda fixes
 * which slot it fits: RowScope for button content, LazyItemScope for a list item, none for plain
 * slots.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.LongformArticleCopy

/**
 * `LongformDraftListScreen` 中不捕获外部状态的可组合 lambda 单例。
 */
internal object ComposableSingletonsLongformDraftListScreenKt {

    // 删除确认按钮文字(错误色)
    val deleteConfirmButtonText: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(LongformArticleCopy.draftsDeleteConfirmRes()),
            color = SysaTraColors.Error,
        )
    }

    /**
     * Sets no color, so it takes the surrounding default, unlike the confirm text, which is forced
     * to the error color.
     */
    val deleteCancelButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(LongformArticleCopy.cancelRes()))
    }

    /**
     * Takes no receiver, so it fits any plain composable slot such as a dialog title.
     */
    val deleteConfirmTitle: @Composable () -> Unit = {
        Text(stringResource(LongformArticleCopy.draftsDeleteConfirmTitleRes()))
    }

    /**
     * The body text is a single resource string with no formatting arguments, so it cannot name
     * the draft being deleted.
     */
    val deleteConfirmBody: @Composable () -> Unit = {
        Text(stringResource(LongformArticleCopy.draftsDeleteConfirmBodyRes()))
    }

    /**
     * Resolves the drafts title resource each time it composes.
     */
    val draftsTitleText: @Composable () -> Unit = {
        Text(stringResource(LongformArticleCopy.draftsTitleRes()))
    }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts, and the localized content
     * description gives screen readers a label.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(LongformArticleCopy.cdBackRes()),
        )
    }

    // 列表底部的删除提示
    val deleteHintItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(LongformArticleCopy.draftsDeleteHintRes()),
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 16.dp),
            color = SysaTraColors.TextSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
