package com.sysatra.feature.albums

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * TopAppBar is experimental in Material 3, so calling it requires this opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AllAlbumsTopBar(
    onBack: () -> Unit,
) {
    TopAppBar(
        title = { Text(stringResource(R.string.albums_all_albums_title)) },
        navigationIcon = {
            IconButton(onClick = onBack) {
                // The AutoMirrored arrow flips to point the other way in right-to-left layouts.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.albums_back))
            }
        },
    )
}

private fun sortIcon(): @Composable () -> Unit = {
    Icon(Icons.Filled.SwapVert, contentDescription = stringResource(R.string.album_list_sort_a11y))
}

/**
 * A null description makes accessibility services skip this icon as decorative.
 */
private fun selectedSortCheckIcon(): @Composable () -> Unit = {
    Icon(Icons.Filled.Check, contentDescription = null)
}
