/*
 * Draws a Material 3 top bar with a back-arrow button that calls onBack and a title kept to one
 * ellipsized line, so a long title can't push into the arrow.
 */
package com.sysatra.feature.wishlist

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow

/** Top bar with a back arrow and a one-line title. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WishlistBackBar(onBack: () -> Unit, title: String) {
    TopAppBar(
        title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        navigationIcon = {
            IconButton(onClick = onBack) {
                // The auto-mirrored arrow flips in right-to-left layouts, and its localized
                // description lets screen readers announce the button.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.wishlist_back))
            }
        },
    )
}
