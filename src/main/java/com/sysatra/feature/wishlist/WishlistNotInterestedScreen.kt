/*
 * Lists the wishlists recorded as not interested, each with a restore button. The view model
 * supplies the records and flags, and restore and clearFailed are its only entry points from here.
 */
package com.sysatra.feature.wishlist

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors

/** The wishlists marked not interested on this device; restoring one shows it in discover again. */
@Composable
fun WishlistNotInterestedScreen(
    onBack: () -> Unit,
    viewModel: WishlistNotInterestedViewModel = hiltViewModel(),
) {
    val ui by viewModel.uiState.collectAsStateWithLifecycle()
    Scaffold(
        topBar = { WishlistBackBar(onBack, title = stringResource(R.string.wishlist_not_interested)) },
        containerColor = SysaTraColors.background,
    ) { padding ->
        if (ui.loading) {
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            return@Scaffold
        }
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
            // A failure shows one generic error line, whatever went wrong, and tapping it calls
            // clearFailed; the records are still listed below it.
            if (ui.failed) {
                item(key = "failed") {
                    TextButton(onClick = viewModel::clearFailed) { Text(stringResource(R.string.wishlist_error_unknown), color = SysaTraColors.error) }
                }
            }
            // The empty text can appear together with the failure line, for example when loading
            // failed and left no records.
            if (ui.records.isEmpty()) {
                item(key = "empty") { Text(stringResource(R.string.wishlist_filter_empty), modifier = Modifier.padding(16.dp), color = SysaTraColors.textSecondary) }
            }
            // Rows are keyed by wishlistId, so each wishlist may appear only once in `ui.records`.
            items(ui.records, key = { it.wishlistId }) { record ->
                Row(modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(record.wishlistName, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    /**
                     * Restore passes only the id; removing the row from the list is left to the
                     * view model's state.
                     */
                    TextButton(onClick = { viewModel.restore(record.wishlistId) }) { Text(stringResource(R.string.wishlist_footprint_restore)) }
                }
                HorizontalDivider(color = SysaTraColors.border)
            }
        }
    }
}
