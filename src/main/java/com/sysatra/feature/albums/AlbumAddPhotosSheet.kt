package com.sysatra.feature.albums

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow

import com.sysatra.core.design.theme.SysaTraColors

private fun unsavedChangesMessage(): @Composable () -> Unit = {
    Text(stringResource(AlbumAddPhotosCopy.unsavedMessageRes()))
}

/**
 * RowScope receivers let these labels fill button content slots. Each string is resolved only when
 * its lambda composes.
 */
private fun unsavedSaveButtonLabel(): @Composable RowScope.() -> Unit = {
    Text(stringResource(AlbumAddPhotosCopy.unsavedSaveRes()))
}

private fun unsavedDiscardButtonLabel(): @Composable RowScope.() -> Unit = {
    Text(stringResource(AlbumAddPhotosCopy.unsavedDiscardRes()))
}

private fun unsavedStayButtonLabel(): @Composable RowScope.() -> Unit = {
    Text(stringResource(AlbumAddPhotosCopy.unsavedStayRes()))
}

/**
 * One line with ellipsis stops long translations from growing the button. The text comes from the
 * common module's strings.
 */
private fun cancelButtonLabel(): @Composable RowScope.() -> Unit = {
    Text(
        stringResource(com.sysatra.feature.common.R.string.common_cancel),
        color = SysaTraColors.primary,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}
