package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RemoveCircle
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.ProductItem
import com.sysatra.feature.socialpublish.domain.PublishContextEditorCopy

// Product editor card: name and description fields, the remove control,
// the photo strip and the add-photos action.
@Composable
private fun ProductEditorCard(
    item: ProductItem,
    onNameChange: (String) -> Unit,
    onDescriptionChange: (String) -> Unit,
    onRemove: () -> Unit,
    onAddPhotos: () -> Unit,
    onPhotoClick: (String) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Weight gives the name field all the width the remove icon leaves.
            ProductUnderlineField(
                value = item.name,
                onValueChange = onNameChange,
                placeholder = stringResource(PublishContextEditorCopy.productsNamePlaceholderRes()),
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            // Clipping before clickable keeps the ripple circular and the tap target at the 22dp
            // circle. The top padding comes first, so it nudges the icon down without enlarging
            // that target.
            Icon(
                imageVector = Icons.Filled.RemoveCircle,
                contentDescription = stringResource(PublishContextEditorCopy.productsRemoveA11yRes()),
                modifier = Modifier
                    .padding(top = 2.dp)
                    .size(22.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onRemove),
                tint = SysaTraColors.error.copy(alpha = 0.7f),
            )
        }
        ProductUnderlineField(
            value = item.description.orEmpty(),
            onValueChange = onDescriptionChange,
            placeholder = stringResource(PublishContextEditorCopy.productsDescPlaceholderRes()),
            singleLine = false,
            modifier = Modifier.fillMaxWidth(),
        )
        // Leaving the strip out when there are no photos avoids an extra 8dp column gap around a
        // zero-height row.
        if (item.photos.isNotEmpty()) {
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keys tie each thumbnail's item state to its photo id, so ids must be unique
                // within one product; Compose rejects a repeated key in the same lazy list.
                items(
                    item.photos,
                    key = { it.id },
                ) { photo ->
                    Box(
                        modifier = Modifier
                            .size(64.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { onPhotoClick(photo.localPath) },
                    ) {
                        // Crop fills the 64dp square and trims the edges of non-square photos.
                        AsyncImage(
                            model = photo.localPath,
                            contentDescription = photo.label,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
            }
        }
        // The add action is offered while the product has fewer than nine photos.
        if (item.photos.size < 9) {
            // Clip precedes clickable so the ripple has rounded corners, and the vertical padding
            // follows clickable so it counts toward the tap area.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onAddPhotos)
                    .padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // No description because the Text beside it already labels the action.
                Icon(
                    imageVector = Icons.Outlined.PhotoLibrary,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = SysaTraColors.primary,
                )
                Text(
                    text = stringResource(PublishContextEditorCopy.productPhotosAddRes()),
                    modifier = Modifier.padding(start = 6.dp),
                    color = SysaTraColors.primary,
                    style = PublishContextEditorUiSpec.bodyTextStyle,
                )
            }
        }
    }
}
