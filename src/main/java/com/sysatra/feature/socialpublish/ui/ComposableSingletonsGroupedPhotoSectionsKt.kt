package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.LongformArticleCopy

/** Shared composable lambdas used by the grouped photo sections. */
object ComposableSingletonsGroupedPhotoSectionsKt {

    // "Done" text button label
    internal val doneButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(LongformArticleCopy.doneRes()),
            color = SysaTraColors.primary
        )
    }

    // "Cancel" text button label
    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(LongformArticleCopy.cancelRes()),
            color = SysaTraColors.primary
        )
    }

    // Edit icon
    internal val editIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Edit,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = SysaTraColors.primary
        )
    }

    // Delete icon
    internal val deleteIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Delete,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = SysaTraColors.textTertiary
        )
    }
}
