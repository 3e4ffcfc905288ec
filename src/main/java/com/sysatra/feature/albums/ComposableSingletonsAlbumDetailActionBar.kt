/*
 * Stores the content of the album detail add-photos button as one composable lambda. It draws a 16
 * dp outlined add-photo icon, then a 13 sp label whose string comes from AlbumDetailActionBarCopy.
 */
package com.sysatra.feature.albums

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ComposableSingletonsAlbumDetailActionBar {
    internal val addPhotosButtonContent: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.AddPhotoAlternate, contentDescription = null, modifier = Modifier.size(16.dp))
        Text(
            text = stringResource(AlbumDetailActionBarCopy.addPhotosRes()),
            modifier =
            Modifier.padding(start = 6.dp),
            fontSize = 13.sp,
            lineHeight =
            16.sp)
    }
}
