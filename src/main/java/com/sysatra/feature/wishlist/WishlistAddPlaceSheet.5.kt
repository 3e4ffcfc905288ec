package com.sysatra.feature.wishlist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.wishlist.domain.WishlistAddKind

/**
 * State lives in plain remember, so the kind, query and results reset when the sheet leaves
 * composition or the activity is recreated.
 */
@Composable
internal fun WishlistAddPlaceSheet(
    viewModel: WishlistDetailViewModel,
    onDismiss: () -> Unit,
    onAdded: () -> Unit,
) {
    var kind by remember { mutableStateOf(WishlistAddKind.Place) }
    var query by remember { mutableStateOf("") }
    // Both chips reset placeName, so switching kind never carries a picked place over into the
    // other mode.
    var placeName by remember { mutableStateOf<String?>(null) }

    var candidates by remember { mutableStateOf<List<WishlistAddPlaceCandidate>>(emptyList()) }
    var hints by remember { mutableStateOf<List<WishlistPlaceSearchHint>>(emptyList()) }
    var suggestionsVisible by remember { mutableStateOf(false) }
    // Monotonic counter bumped when a search is abandoned. A search result can be matched against
    // the value it started with, so results from a cancelled search can be told apart and dropped.
    var searchRequestId by remember { mutableIntStateOf(0) }
    var isSearchActive by remember { mutableStateOf(false) }

    LazyColumn {
        item {
            Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both chips use weight(1f), so they split the row width equally.
                AddKindChip(
                    label = stringResource(R.string.wishlist_add_kind_place),
                    selected = kind == WishlistAddKind.Place,
                    modifier = Modifier.weight(1f),
                    onClick = {
                        kind = WishlistAddKind.Place
                        placeName = null
                    },
                )
                // Only this chip tears down search state; re-selecting Place keeps query,
                // candidates and hints as they are.
                AddKindChip(
                    label = stringResource(R.string.wishlist_add_kind_city),
                    selected = kind == WishlistAddKind.City,
                    modifier = Modifier.weight(1f),
                    onClick = {
                        // Switching to city invalidates any running search and clears its results.
                        kind = WishlistAddKind.City
                        searchRequestId += 1
                        isSearchActive = false
                        suggestionsVisible = false
                        candidates = emptyList()
                        hints = emptyList()
                        placeName = null
                    },
                )
            }
            Text(
                stringResource(
                    if (kind == WishlistAddKind.City) R.string.wishlist_add_kind_hint_city
                    else R.string.wishlist_add_kind_hint_place,
                ),
                color = SysaTraColors.textTertiary,
                fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
        }
        item {
            // Typing only updates query. A search runs only from the keyboard's Search action, so
            // the results can lag behind the text shown.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                placeholder = {
                    Text(
                        stringResource(
                            if (kind == WishlistAddKind.City) R.string.wishlist_add_city_placeholder
                            else R.string.wishlist_place_search,
                        ),
                    )
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { runSearch() }),
                singleLine = true,
            )
            // The hint shows only in Place mode while the field is blank and no search is in
            // flight. It disappears as soon as the user types or a search starts.
            if (kind == WishlistAddKind.Place && query.isBlank() && !isSearchActive) {
                Text(
                    stringResource(R.string.wishlist_add_hint),
                    color = SysaTraColors.textTertiary,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
            }
        }
    }
}
