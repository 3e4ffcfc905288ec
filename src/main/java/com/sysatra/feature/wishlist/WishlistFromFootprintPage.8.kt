package com.sysatra.feature.wishlist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors

// This file holds part of the wishlist footprint page functions: the button label,
// the scan hook, and the scanning, no-GPS and date-row composables. Other parts of
// the file hold the rest.
// Used here, declared elsewhere:
//   @Composable private fun wishlistFootprintDateRowLabel(label: String, color: Color, highlightColor: Color, isEnabled: Boolean, isSelected: Boolean, scope: RowScope)

@Composable private fun wishlistFootprintBarButtonLabel(allSelected: Boolean, scope: RowScope) { Text(text = stringResource(if (allSelected) R.string.wishlist_footprint_deselect_all else R.string.wishlist_footprint_select_all)) }

/**
 * Forwards the code unchanged to the view model.
 */
private fun wishlistFootprintBarScan(model: WishlistFromFootprintViewModel, code: String) { model.scan(code) }

/**
 * The scanning state offers no button, so the user cannot leave it from here.
 */
@Composable
private fun WishlistFootprintScanning() {
    // spacedBy with CenterVertically keeps 12.dp gaps and centres the whole group vertically in
    // the padded screen.
    Column(modifier = Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally) {
        CircularProgressIndicator()
        Text(text = stringResource(R.string.wishlist_footprint_scanning), color = SysaTraColors.textSecondary)
    }
}

/**
 * Both actions come from the caller; this composable only labels them as pick-album and back.
 */
@Composable
private fun WishlistFootprintNoGps(onPrimaryClick: () -> Unit, onSecondaryClick: () -> Unit) {
    Column(modifier = Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text = stringResource(R.string.wishlist_footprint_no_gps_title), color = SysaTraColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Text(text = stringResource(R.string.wishlist_footprint_no_gps_message), color = SysaTraColors.textSecondary)
        Button(onClick = onPrimaryClick) { Text(text = stringResource(R.string.wishlist_footprint_pick_album)) }
        OutlinedButton(onClick = onSecondaryClick) { Text(text = stringResource(R.string.wishlist_footprint_back)) }
    }
}

@Composable
private fun WishlistFootprintDateRow(label: String, color: Color, isSelected: Boolean, isEnabled: Boolean, highlightColor: Color, onClick: () -> Unit) {
    // The receiver `this` is the TextButton content's RowScope, passed on explicitly because the
    // label function takes the scope as a parameter. Arguments are reordered to fit its signature
    // (highlightColor before isEnabled, isEnabled before isSelected), and a swap of the two
    // Booleans would still compile.
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) { wishlistFootprintDateRowLabel(label, color, highlightColor, isEnabled, isSelected, this) }
}
