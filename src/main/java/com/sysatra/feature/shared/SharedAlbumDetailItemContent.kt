/*
 * Draws one photo cell of a lazy grid from its index. The selected and new flags come from shared
 * state, and a click adds or removes the photo's id in a shared selection set.
 */
package com.sysatra.feature.shared

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.sysatra.core.model.SharedAlbumPhotoDto

private class SharedAlbumDetailItemContent(
    private val items: List<SharedAlbumPhotoDto>,
    private val unseenFingerprintIds: Set<String>,
    private val selectedDelegate: MutableState<Set<String>>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val photo = items[index]
        val isSelected = selectedDelegate.value.contains(photo.id)
        val isUnseen = photo.fingerprintId in unseenFingerprintIds
        // Toggles this photo's id in the selection set.
        val onToggleSelection = remember(photo) {
            {
                // Reads the selection when the click happens instead of using isSelected, because
                // the lambda is remembered per photo and would otherwise act on an old set.
                val itemSelected = selectedDelegate.value.contains(photo.id)
                // Assigns a new set, so readers of selectedDelegate.value recompose. For example,
                // {a} clicked on b gives {a, b}, and a second click gives {a} again.
                selectedDelegate.value =
                    if (itemSelected) selectedDelegate.value - photo.id else selectedDelegate.value + photo.id
            }
        }
        SharedPhotoCell(
            dto = photo,
            selected = isSelected,
            isNew = isUnseen,
            onClick = onToggleSelection,
        )
    }
}
