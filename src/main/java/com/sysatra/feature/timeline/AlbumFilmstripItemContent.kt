/*
 * Draws one filmstrip cell for the item at a lazy-list index: the item is treated as a
 * TimelinePhoto, cells whose id differs from currentPhotoId are dimmed, the matching cell gets a
 * white outline, and a tap reports the photo's id through onSelectPhoto.
 */
package com.sysatra.feature.timeline

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.sysatra.core.design.theme.SysaTraColors

private class AlbumFilmstripItemContent(
    private val items: List<Any?>,
    private val currentPhotoId: Long,
    private val onSelectPhoto: (Long) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws ClassCastException if the item at index is not a TimelinePhoto, so items must
        // hold only photos.
        val photo = items[index] as TimelinePhoto
        val shape = RoundedCornerShape(ThumbCornerRadius)
        val selected = photo.id == currentPhotoId
        // Keyed on the callback and photo, so recompositions reuse the same click lambda until
        // either one changes.
        val onClick = remember(onSelectPhoto, photo) { { onSelectPhoto(photo.id) } }
        // clip comes before background and clickable, so both the grey fill and the tap area
        // follow the rounded shape.
        val cellMod =
            Modifier
                .size(ThumbSize)
                .alpha(if (selected) 1f else 0.72f)
                .clip(shape)
                .background(SysaTraColors.border)
                .border(
                    width = 2.dp,
                    color = if (selected) Color.White else Color.Transparent,
                    shape = shape,
                )
                .clickable(onClick = onClick)
        // Children are aligned to the top-left corner, while the thumbnail fills the whole cell
        // through matchParentSize.
        Box(
            modifier = cellMod,
            contentAlignment = Alignment.TopStart,
        ) {
            FilmstripThumbnailImage(
                photo = photo,
                modifier = Modifier.matchParentSize(),
            )
        }
    }
}
