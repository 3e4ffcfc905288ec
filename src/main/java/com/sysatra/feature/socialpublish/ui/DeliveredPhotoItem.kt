/*
 * Draws one delivered photo in a lazy list as a 64dp thumbnail, looking up the photo's reference
 * in imageUriByRef. References with no URI get a placeholder of the same size, so rows keep their
 * layout.
 */
package com.sysatra.feature.socialpublish.ui

import android.net.Uri

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage

@Composable
internal fun LazyItemScope.DeliveredPhotoItem(
    index: Int,
    items: List<String>,
    imageUriByRef: Map<String, Uri>
) {
    // index must be within items, or this throws IndexOutOfBoundsException.
    val photoId = items[index]
    val thumbSize = 64.dp
    val thumbUri = imageUriByRef[photoId]
    if (thumbUri != null) {
        // Crop fills the square without distortion, and the 8dp rounded clip trims the edges.
        AsyncImage(
            model = thumbUri,
            contentDescription = null,
            modifier = Modifier
                .size(thumbSize)
                .clip(RoundedCornerShape(8.dp)),
            contentScale = ContentScale.Crop
        )
    } else {
        MissingPhotoPlaceholder(thumbSize)
    }
}
