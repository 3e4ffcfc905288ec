package com.sysatra.feature.wishlist

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.wishlist.R

// Region picking part of the wishlist-from-footprint page: the title, the region query field,
// its clear action, and the row of picked region chips with their remove buttons and hint.

@Composable
fun wishlistFootprintPickContent(
    state: WishlistFromFootprintUiState,
    model: WishlistFromFootprintViewModel,
) {
    // This emits several sibling nodes with no wrapping layout, so the caller's container decides
    // how they stack and how far apart they sit.
    Text(stringResource(R.string.wishlist_footprint_pick), color = SysaTraColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // The weight lets the field take whatever width is left, so it narrows when the clear
        // button appears beside it.
        OutlinedTextField(
            value = state.regionQuery,
            onValueChange = model::onRegionQueryChange,
            placeholder = { Text(stringResource(R.string.wishlist_footprint_query_hint), fontSize = 14.sp) },
            singleLine = true,
            modifier = Modifier.weight(1f),
        )
        // The clear button appears only when the query holds a non-whitespace character; a query
        // of spaces alone shows none.
        if (state.regionQuery.isNotBlank()) {
            TextButton(onClick = model::onClearRegionQuery) {
                Text(stringResource(R.string.wishlist_cancel), color = SysaTraColors.textSecondary, fontSize = 13.sp)
            }
        }
    }

    // 已选地区
    if (state.regions.isNotEmpty()) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            state.regions.forEach { region ->
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(SysaTraColors.primary.copy(alpha = 0.14f))
                        .padding(start = 10.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The chip has start padding only; the 28 dp icon button supplies the space on
                    // the end side.
                    Text(region, color = SysaTraColors.textPrimary, fontSize = 13.sp)
                    // The chip passes its own text, so regions are identified by value rather than
                    // by position.
                    IconButton(onClick = { model.removeRegion(region) }, modifier = Modifier.size(28.dp)) {
                        Icon(Icons.Default.Close, stringResource(R.string.wishlist_footprint_remove_region), tint = SysaTraColors.textSecondary, modifier = Modifier.size(14.dp))
                    }
                }
            }
        }
    }
    // This hint is always shown, even when no region is picked.
    Text(stringResource(R.string.wishlist_footprint_regions_hint), color = SysaTraColors.textSecondary, fontSize = 12.sp)
}
