/*
 * Holds the draft-resume screen's fixed UI pieces as lambdas on one object, so each is created
 * once and the same instance is reused wherever the screen places it. Each piece reads its text
 * from LongformArticleCopy resource ids during composition, so it follows the current locale, and
 * none holds state.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.LongformArticleCopy

/** 长文草稿续写页复用的 Composable 片段：标题、返回图标、按钮文案、加载行与补充提示。 */
internal object ComposableSingletonsLongformDraftResumeScreen {
    val resumeTitle: @Composable () -> Unit =
        @Composable {
            Text(stringResource(LongformArticleCopy.resumeTitleRes()))
        }

    /**
     * The content description is read from a string resource so accessibility services can
     * announce the back action, and the auto-mirrored arrow flips in right-to-left layouts.
     */
    val backIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(LongformArticleCopy.cdBackRes()),
            )
        }

    /**
     * The RowScope receiver fits slots typed RowScope.() -> Unit, such as Material button content,
     * so this can be passed straight in.
     */
    val doneLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text(
                stringResource(LongformArticleCopy.doneRes()),
                color = SysaTraColors.primary,
            )
        }

    val previewLoadingRow: @Composable RowScope.() -> Unit =
        @Composable {
            // Because this runs in a RowScope, the spinner and label sit side by side, and the
            // spinner's 8.dp vertical padding sets the row's height.
            CircularProgressIndicator(modifier = Modifier.padding(vertical = 8.dp))
            // The 12.dp start padding keeps the label apart from the spinner.
            Text(
                stringResource(LongformArticleCopy.resumePreviewLoadingRes()),
                modifier = Modifier.padding(start = 12.dp),
                color = SysaTraColors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

    /**
     * The ColumnScope receiver lets this drop into a column section as its single hint row.
     */
    val supplementHintSection: @Composable ColumnScope.() -> Unit =
        @Composable {
            LongformGroupedHintRow(
                text = stringResource(LongformArticleCopy.resumeSupplementHintRes()),
                showDivider = false,
            )
        }

    /**
     * Styled the same as doneLabel, differing only in its string.
     */
    val cancelLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text(
                stringResource(LongformArticleCopy.cancelRes()),
                color = SysaTraColors.primary,
            )
        }
}
