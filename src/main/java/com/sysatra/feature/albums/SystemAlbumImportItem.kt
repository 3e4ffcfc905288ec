/*
 * Renders one selectable row in a lazy list of system media albums, showing the album's title and
 * photo count beside a radio button. Selection lives in a caller-owned MutableState set of bucket
 * IDs, and tapping anywhere on the row adds or removes this album's ID.
 */
package com.sysatra.feature.albums

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.albums.R

@Composable
internal fun LazyItemScope.SystemAlbumImportItem(
    items: List<SystemMediaAlbumSummary>,
    index: Int,
    selected: MutableState<Set<String>>,
    unnamedTitle: String,
) {
    // The caller must pass an index within items, or this lookup throws.
    val album = items[index]
    val selectedAlbum = album.bucketId in selected.value
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                onClick = remember(selectedAlbum, album) {
                    {
                        // Toggle this album's bucket in the selection
                        selected.value = if (selectedAlbum) {
                            // Plus and minus return new sets, and assigning one to the state
                            // triggers recomposition; the remember keys rebuild this lambda
                            // whenever selectedAlbum changes.
                            selected.value - album.bucketId
                        } else {
                            selected.value + album.bucketId
                        }
                    }
                },
            )
            .padding(horizontal = 20.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // An empty or whitespace-only title falls back to unnamedTitle.
            Text(
                text = album.title.ifBlank { unnamedTitle },
                fontWeight = FontWeight.Medium,
            )
            // photoCount both picks the plural form and fills the number, so a count of 1 uses the
            // singular form.
            Text(
                text = pluralStringResource(R.plurals.albums_photo_count, album.photoCount, album.photoCount),
                color = SysaTraColors.textSecondary,
            )
        }
        // With onClick null the button only shows the state, and taps go to the row's clickable.
        RadioButton(
            selected = selectedAlbum,
            onClick = null,
        )
    }
}
