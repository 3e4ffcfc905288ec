package com.sysatra.feature.people

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/**
 * A square tile as wide as its grid column, cropped to the person's face in the photo.
 */
@Composable
internal fun PersonPhotoSquare(
    item: PersonPhotoItem,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(
        modifier = modifier.aspectRatio(1f).clip(RoundedCornerShape(8.dp)),
    ) {
        FaceCropAvatar(
            imageUri = item.uri,
            boundingBox = item.boundingBox,
            size = maxWidth,
            shape = RoundedCornerShape(8.dp),
        )
    }
}
