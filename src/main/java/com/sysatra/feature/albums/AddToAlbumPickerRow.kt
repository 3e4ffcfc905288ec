/*
 * Builds the Compose pieces of an add-to-album picker: a tappable album row, a small visibility
 * badge, a pill-shaped search field and a toolbar text button. The album row draws the badge
 * itself when AlbumVisibilityBadgeLabel allows it. All four take their colors from SysaTraColors
 * and their text sizes from AddToAlbumPickerType. None of them hold state: the caller owns the
 * query text, the loading and error values and every click handler, and each composable only
 * reports taps or edits back through its lambdas.
 */
package com.sysatra.feature.albums

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.AlbumVisibilityBadgeLabel

/** 相簿列：封面 + 照片數 + 可見範圍 + 新增按鈕 */
@Composable
fun AddToAlbumPickerAlbumRow(
    album: AlbumDto,
    cover: AlbumCoverPresentation,
    photoCount: Int,
    enabled: Boolean,
    loading: Boolean,
    error: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isInAlbum: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
) {
    // With no trailing slot, the whole row is the tap target; with a trailing slot, the row is not
    // clickable, so taps are left to whatever the caller puts there.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(
                if (trailing == null) {
                    // Clicks are disabled while loading, so onClick cannot fire again before the
                    // caller clears the loading flag.
                    Modifier.clickable(enabled = enabled && !loading, onClick = onClick)
                } else {
                    // A plain Modifier adds nothing inside then, so the chain continues unchanged.
                    Modifier
                },
            )
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The clip uses the same 10 dp radius that is passed as cornerRadius, so the outer clip
        // and the view's own rounding line up; the 48 by 64 dp size comes from CoverWidth and
        // CoverHeight at the end of the file.
        AlbumCoverView(
            presentation = cover,
            modifier = Modifier
                .width(CoverWidth)
                .height(CoverHeight)
                .clip(RoundedCornerShape(10.dp)),
            cornerRadius = 10,
            thumbnailSize = 128,
        )
        // weight(1f) gives the text column all the width left after the cover and the trailing
        // item, so a long title wraps to its two-line limit instead of pushing the trailing item
        // off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = album.title,
                color = SysaTraColors.textPrimary,
                fontSize = AddToAlbumPickerType.albumTitle,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Both strings take photoCount as their only format argument; isInAlbum only
                // decides which wording is shown.
                Text(
                    text = if (isInAlbum) {
                        stringResource(R.string.albums_picker_in_album_photo_count, photoCount)
                    } else {
                        stringResource(R.string.albums_picker_photo_count, photoCount)
                    },
                    color = SysaTraColors.textSecondary,
                    fontSize = AddToAlbumPickerType.meta,
                )
                // Some visibility values show no badge at all, and the meta row then holds only
                // the photo count.
                if (AlbumVisibilityBadgeLabel.shouldShowPicker(album.visibility)) {
                    AddToAlbumPickerVisibilityBadge(album.visibility)
                }
            }
            // A null error adds nothing, while any non-null string, even an empty one, adds an
            // error-colored line of up to two lines under the meta row.
            if (error != null) {
                Text(
                    text = error,
                    color = SysaTraColors.error,
                    fontSize = AddToAlbumPickerType.meta,
                    maxLines = 2,
                )
            }
        }
        when {
            // One trailing item is chosen in a fixed order: the caller's slot first, then the
            // spinner, then the add icon. For example, with trailing null and loading true, the 22
            // dp spinner appears at the same size as the icon, so the row keeps its layout when
            // loading ends.
            trailing != null -> trailing()
            loading -> CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                strokeWidth = 2.dp,
            )
            else -> Icon(
                imageVector = Icons.Filled.AddCircle,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = SysaTraColors.primary,
            )
        }
    }
}

@Composable
fun AddToAlbumPickerVisibilityBadge(
    visibility: String,
    modifier: Modifier = Modifier,
) {
    // The label and the icon both come from the visibility string through
    // AlbumVisibilityBadgeLabel, and every value not marked as family gets the people icon.
    val label = AlbumVisibilityBadgeLabel.formatPicker(visibility)
    val icon = if (AlbumVisibilityBadgeLabel.pickerIconIsFamily(visibility)) {
        Icons.Outlined.Home
    } else {
        Icons.Outlined.People
    }
    // RoundedCornerShape(50) rounds each corner by 50 percent, giving a full pill at any badge
    // height.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(50),
        color = SysaTraColors.primary.copy(alpha = 0.16f),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(10.dp),
                tint = SysaTraColors.primary,
            )
            Text(
                text = label,
                color = SysaTraColors.primary,
                fontSize = AddToAlbumPickerType.badge,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }
    }
}

/**
 * The caller holds the query and receives each edit through onQueryChange. The default placeholder
 * is read from string resources when the field is composed.
 */
@Composable
fun AddToAlbumSearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = stringResource(R.string.albums_search_albums),
) {
    // The same shape is used for the clip and the border, so the fill and the outline follow the
    // same curve.
    val shape = RoundedCornerShape(50)
    BasicTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .height(AddToAlbumPickerType.searchHeight),
        singleLine = true,
        textStyle = TextStyle(
            color = SysaTraColors.textPrimary,
            fontSize = AddToAlbumPickerType.search,
        ),
        cursorBrush = SolidColor(SysaTraColors.primary),
        decorationBox = { inner ->
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(shape)
                    .background(SysaTraColors.surface)
                    .border(1.dp, SysaTraColors.border, shape)
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Outlined.Search,
                    null,
                    modifier = Modifier.size(16.dp),
                    tint = SysaTraColors.textTertiary,
                )
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                    // The placeholder shares the Box with inner and is drawn only while the query
                    // is empty, so both start at the left edge. inner() is called in every case,
                    // because the editable text is drawn there.
                    if (query.isEmpty()) {
                        Text(
                            text = placeholder,
                            color = SysaTraColors.textTertiary,
                            fontSize = AddToAlbumPickerType.search,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    inner()
                }
            }
        },
    )
}

@Composable
fun AddToAlbumToolbarTextButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The local name is only an alias for the theme object.
    val colors = SysaTraColors
    // When disabled, the button stays in place and only stops taking clicks. Its text turns to
    // textTertiary, and the background keeps the same tint.
    Surface(
        modifier = modifier.clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(50),
        color = colors.border.copy(alpha = 0.55f),
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
            color = if (enabled) colors.primary else colors.textTertiary,
            fontSize = AddToAlbumPickerType.toolbar,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * These two values set the album row's cover to a 48 by 64 dp portrait, which is a 3:4 ratio.
 */
private val CoverWidth = 48.dp
private val CoverHeight = 64.dp
