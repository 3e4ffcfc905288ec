/*
 * Shows a modal bottom sheet where the user edits a short text for a named place, starting from
 * initialBlurb. On every recomposition the wishlist domain helpers derive the normalized text,
 * whether it may be saved and whether it differs from the initial value. These drive the OK
 * button, the counter and the warning. Saving runs the suspend onSave in a composition-bound
 * coroutine, closes the sheet on success and raises an alert dialog on failure, while a saving
 * flag blocks cancel, dismissal and repeat saves.
 */
package com.sysatra.feature.wishlist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.wishlist.domain.wishlistBlurbCanSave
import com.sysatra.feature.wishlist.domain.wishlistBlurbChanged
import com.sysatra.feature.wishlist.domain.wishlistBlurbNormalized
import com.sysatra.feature.wishlist.domain.wishlistBlurbOverCount
import com.sysatra.feature.wishlist.domain.wishlistBlurbRuneCount

import kotlinx.coroutines.launch

/**
 * onSave receives the normalized text, not the raw field value; onDismiss is invoked for cancel,
 * sheet dismissal and after a successful save.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WishlistBlurbSheet(
    placeName: String,
    initialBlurb: String,
    onDismiss: () -> Unit,
    onSave: suspend (String) -> Unit,
) {
    // Opens straight to full height with no half-expanded stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Remembered without a key, so a new initialBlurb passed while the sheet is shown does not
    // reset the field.
    var blurb by remember { mutableStateOf(initialBlurb) }
    var saving by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    // The normalized text is what the counter measures and what onSave gets.
    val normalized = wishlistBlurbNormalized(blurb)
    // Evaluated on the raw blurb, and it colours the counter and shows the warning.
    val overLimit = !wishlistBlurbCanSave(blurb)
    val changed = wishlistBlurbChanged(blurb, initialBlurb)
    // All three must hold, so text that passes the rules but equals the initial value keeps OK
    // disabled.
    val canSave = wishlistBlurbCanSave(blurb) && changed && !saving

    // Swipes and outside taps are ignored while a save is in flight.
    ModalBottomSheet(
        onDismissRequest = { if (!saving) onDismiss() },
        sheetState = sheetState,
        containerColor = SysaTraColors.background,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding()
                .padding(horizontal = 16.dp)
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onDismiss, enabled = !saving) {
                    Text(stringResource(android.R.string.cancel), color = SysaTraColors.textPrimary)
                }
                Text(
                    text = stringResource(R.string.wishlist_blurb_title),
                    color = SysaTraColors.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f),
                )
                TextButton(
                    onClick = {
                        scope.launch {
                            // Set before onSave runs, which disables both buttons and makes the
                            // first tap the only one.
                            saving = true
                            failed = false
                            // Any exception from onSave becomes the error dialog rather than
                            // escaping the coroutine.
                            runCatching { onSave(normalized) }
                                .onSuccess { onDismiss() }
                                .onFailure { failed = true }
                            // Cleared after either outcome, so after a failure the edited text
                            // remains and OK can be tapped again.
                            saving = false
                        }
                    },
                    enabled = canSave,
                ) {
                    Text(
                        text = stringResource(android.R.string.ok),
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            Text(placeName, color = SysaTraColors.textSecondary, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            OutlinedTextField(
                value = blurb,
                onValueChange = { blurb = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focusRequester),
                placeholder = { Text(stringResource(R.string.wishlist_blurb_placeholder)) },
                minLines = 2,
                maxLines = 5,
            )
            Text(
                text = stringResource(R.string.wishlist_blurb_counter, wishlistBlurbRuneCount(normalized), 60),
                color = if (overLimit) SysaTraColors.error else SysaTraColors.textTertiary,
                fontSize = 12.sp,
            )
            if (overLimit) {
                // The excess is computed from the raw blurb, not the normalized one.
                Text(
                    text = stringResource(R.string.wishlist_blurb_over, wishlistBlurbOverCount(blurb)),
                    color = SysaTraColors.error,
                    fontSize = 12.sp,
                )
            }
        }
        // Keyed on Unit, so focus is requested once when the sheet content first composes.
        // runCatching ignores a failed request.
        LaunchedEffect(Unit) {
            runCatching { focusRequester.requestFocus() }
        }
    }

    // Drawn outside the sheet. The confirm button and dismissal both clear failed without touching
    // blurb.
    if (failed) {
        AlertDialog(
            onDismissRequest = { failed = false },
            confirmButton = {
                TextButton(onClick = { failed = false }) {
                    Text(stringResource(android.R.string.ok), color = SysaTraColors.accent)
                }
            },
            title = { Text(stringResource(R.string.wishlist_blurb_title)) },
            text = { Text(stringResource(R.string.wishlist_error)) },
        )
    }
}
