package com.sysatra.feature.wishlist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.sysatra.feature.wishlist.domain.WishlistBoundPlace

private class ItemContent(
    private val items: List<Any>,
    private val viewModel: WishlistDetailViewModel,
    private val onDismiss: () -> Unit,
    private val unknown: String,
    private val adding: MutableState<Boolean>,
    private val placeError: MutableState<String?>,
    private val errorMessage: MutableState<String?>,
) {
	@Composable
	operator fun invoke(p1: LazyItemScope, p2: Int) {
		val item = items[p2]
		// Every item must be a WishlistBoundPlace; any other type throws ClassCastException here.
		val place = item as WishlistBoundPlace
		// The click action is rebuilt only when one of its inputs changes.
		val onClick = remember(viewModel, onDismiss, unknown, place) {
			PlaceRowAction(place, viewModel, adding, onDismiss, placeError, unknown, errorMessage)
		}
		ResultRow(
			primary = place.displayName,
			secondary = null,
			enabled = !adding.value,
			onClick = onClick,
		)
	}
}
