/*
 * Shows the current selection as a horizontally scrolling strip of thumbnails and builds the list
 * that strip shows. selectionTrayPhotos turns an ordered list of ids into photos, and
 * TimelineSelectionTray draws each one. The tray passes the photo id back through its three
 * callbacks, so the caller holds the selection state and decides what preview, locate and remove
 * do.
 */
package com.sysatra.feature.timeline

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.sysatra.core.design.theme.SysaTraColors

/**
 * The opt-in is needed for combinedClickable, which gives each thumbnail separate tap and
 * long-press handlers.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TimelineSelectionTray(
    photos: List<TimelinePhoto>,
    onRemove: (Long) -> Unit,
    onPreview: (Long) -> Unit,
    onLocate: (Long) -> Unit,
) {
    // An empty list emits no layout at all, so no empty padded bar takes up space.
    if (photos.isEmpty()) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(SysaTraColors.surface)
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Tiles are drawn in list order with no key, so the caller's order is the display order.
        photos.forEach { photo ->
            Box(modifier = Modifier.size(56.dp)) {
                AsyncImage(
                    model = photo.uri,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(8.dp))
                        .combinedClickable(
                            onLongClick = { onLocate(photo.id) },
                            onClick = { onPreview(photo.id) },
                        ),
                    contentScale = ContentScale.Crop,
                )
                // The icon is drawn after the image, so it sits above it in the 56dp box and a tap
                // on it goes to removal rather than to the image beneath.
                Icon(
                    Icons.Filled.Close,
                    contentDescription = stringResource(R.string.timeline_search_selection_tray_remove),
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .size(18.dp)
                        .clickable { onRemove(photo.id) },
                    tint = Color.White,
                )
            }
        }
    }
}

/**
 * Keeps the order of the ids and drops any id with no matching photo and any video. For order [3,
 * 1, 9], where photo 3 is a video and there is no photo 9, the result is just photo 1. A repeated
 * id yields that photo twice, and if two photos share an id the later one wins.
 */
fun selectionTrayPhotos(order: List<Long>, photos: List<TimelinePhoto>): List<TimelinePhoto> {
    val byId = photos.associateBy { it.id }
    return order.mapNotNull { id -> byId[id]?.takeIf { !it.isVideo } }
}
