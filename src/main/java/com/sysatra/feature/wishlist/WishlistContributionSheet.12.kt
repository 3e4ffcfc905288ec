package com.sysatra.feature.wishlist

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.sysatra.feature.wishlist.domain.WishlistGpsStill
import com.sysatra.feature.wishlist.domain.wishlistPoiToggledPhoto

// This excerpt holds the photo preview dialog of the wishlist contribution sheet and a small
// helper that runs an optional click callback.
private fun invokeOptionalCallback(callback: (() -> Unit)?) {
    // A null callback does nothing.
    callback?.invoke()
}

@Composable
private fun PhotoPreviewDialog(
    list: List<WishlistGpsStill>,
    initialIndex: Int,
    selectedId: String,
    onToggle: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The list must not be empty: with no items lastIndex is -1, coerceIn then throws, and
    // list[state.currentPage] below could not be read. Out-of-range starts are clamped, so
    // initialIndex 7 with 3 photos opens on page 2.
    val startIndex = initialIndex.coerceIn(0, list.lastIndex)
    val state = rememberPagerState(
        initialPage = startIndex,
        initialPageOffsetFraction = 0f,
        pageCount = { list.size },
    )
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        androidx.compose.foundation.layout.Column(
            modifier = Modifier
                .fillMaxSize()
                .background(androidx.compose.ui.graphics.Color.Black),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp),
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
            ) {
                Text(
                    text = androidx.compose.ui.res.stringResource(R.string.wishlist_close),
                    modifier = Modifier
                        .clickable(onClick = onDismiss)
                        .padding(12.dp),
                    color = androidx.compose.ui.graphics.Color.White,
                )
                // currentPage is zero-based, so the first of 3 photos shows position 1 of 3.
                Text(
                    text = androidx.compose.ui.res.stringResource(
                        R.string.wishlist_poi_photo_position,
                        state.currentPage + 1,
                        list.size,
                    ),
                    modifier = Modifier.weight(1f),
                    color = androidx.compose.ui.graphics.Color.White,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                )
                // The pick label and the toggle follow the page the pager currently reports, so
                // both change as the user swipes.
                val current = list[state.currentPage]
                Text(
                    text = androidx.compose.ui.res.stringResource(
                        if (current.id == selectedId) {
                            R.string.wishlist_poi_photo_unpick
                        } else {
                            R.string.wishlist_poi_photo_pick
                        },
                    ),
                    modifier = Modifier
                        .clickable(onClick = { onToggle(wishlistPoiToggledPhoto(selectedId, current.id)) })
                        .padding(12.dp),
                    color = androidx.compose.ui.graphics.Color.White,
                )
            }
            HorizontalPager(
                state = state,
                modifier = Modifier.weight(1f),
            ) { page ->
                WishlistStillImage(
                    list[page],
                    Modifier.fillMaxSize(),
                    ContentScale.Fit,
                )
            }
        }
    }
}
