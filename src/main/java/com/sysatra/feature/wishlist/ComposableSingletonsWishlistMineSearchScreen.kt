/*
 * Holds the search screen's slot content as top-level composable values. These are a placeholder
 * text, a leading search icon, a clear icon and a cancel label, each reading text from string
 * resources.
 */
package com.sysatra.feature.wishlist

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal val mineSearchPlaceholder: @Composable () -> Unit =
    @Composable {
        Text(text = stringResource(id = R.string.wishlist_mine_search))
    }

internal val mineSearchLeadingIcon: @Composable () -> Unit =
    @Composable {
        // Decorative, so accessibility services skip it.
        Icon(imageVector = Icons.Outlined.Search, contentDescription = null)
    }

internal val mineSearchClearIcon: @Composable () -> Unit =
    @Composable {
        // The clear icon is announced with the cancel string, the same text the cancel label
        // shows.
        Icon(
            imageVector = Icons.Filled.Clear,
            contentDescription = stringResource(id = R.string.wishlist_cancel),
        )
    }

/**
 * The RowScope receiver lets it fill slots that require one, such as a Material 3 button's
 * content; the body does not use the scope.
 */
internal val mineSearchCancelLabel: @Composable RowScope.() -> Unit =
    @Composable {
        Text(text = stringResource(id = R.string.wishlist_cancel))
    }
