/*
 * Supplies two fixed pieces of sheet text, a title and a cancel label, as composable lambdas
 * stored in vals of a singleton object. Each lambda is created once, so callers that pass it into
 * a slot parameter get the same instance every time.
 */
package com.sysatra.feature.people

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.common.R as CommonR

/**
 * Composable lambda holders for [AddMorePhotosSheet], kept in a singleton
 * object.
 */
internal object ComposableSingletonsAddMorePhotosSheet {

    /**
     * Limited to one line, so a longer translation is cut off with an ellipsis instead of
     * wrapping.
     */
    val addMorePhotosTitle: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.people_add_more_title),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * The RowScope receiver lets it fill row-scoped content slots. The label comes from the common
     * module's strings, not this feature's own, and is tinted with the app's primary color.
     */
    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(CommonR.string.common_cancel),
            color = SysaTraColors.primary,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
