package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.LongformArticleCopy

/** Shared composable lambdas used by the longform article entry screen. */
object ComposableSingletonsLongformArticleEntryScreenKt {

    // Bottom sheet drag handle
    internal val sheetDragHandle: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .padding(top = 8.dp, bottom = 4.dp)
                .size(width = 36.dp, height = 4.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(SysaTraColors.border)
        )
    }

    // Confirm button label for spending credits
    internal val creditSpendConfirmButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(LongformArticleCopy.creditSpendConfirmRes()),
            color = SysaTraColors.primary
        )
    }

    // "Cancel" text button label
    internal val creditSpendCancelButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(LongformArticleCopy.cancelRes()),
            color = SysaTraColors.primary
        )
    }

    // Title of the credit spend confirmation dialog
    internal val creditSpendConfirmTitle: @Composable () -> Unit = {
        Text(stringResource(LongformArticleCopy.creditSpendConfirmTitleRes()))
    }

    // Screen title
    internal val titleText: @Composable () -> Unit = {
        Text(
            text = stringResource(LongformArticleCopy.titleRes()),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium
        )
    }

    // "Cancel" text button label
    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(LongformArticleCopy.cancelRes()),
            color = SysaTraColors.primary
        )
    }

    // "Done" text button label
    internal val doneButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(LongformArticleCopy.doneRes()),
            color = SysaTraColors.primary
        )
    }

    // Label for reviewing the generated variants
    internal val reviewVariantsText: @Composable () -> Unit = {
        Text(stringResource(LongformArticleCopy.reviewVariantsRes()))
    }
}
