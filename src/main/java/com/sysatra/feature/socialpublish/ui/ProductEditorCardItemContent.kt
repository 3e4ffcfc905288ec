/*
 * Draws one removable photo thumbnail in a lazy list row, taking the photo by index from the list
 * given at construction. The caller supplies the removal callback, which gets the photo's id when
 * the round badge is tapped. The card keeps no state of its own.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.common.PhotoGridThumbnail
import com.sysatra.feature.socialpublish.domain.ProductItemPhoto
import com.sysatra.feature.socialpublish.domain.PublishContextEditorCopy

internal class ProductEditorCardItemContent(
    private val items: List<ProductItemPhoto>,
    private val onRemovePhoto: (String) -> Unit,
) {
  /**
   * Must run inside a lazy item scope, and index must be a valid position in items or the lookup
   * throws.
   */
  @Composable
  fun LazyItemScope.Content(index: Int) {
    val photo = items[index]
    Box(contentAlignment = Alignment.TopStart) {
      // The 56 dp rounded thumbnail has no content description, so the badge icon carries the only
      // spoken label.
      PhotoGridThumbnail(
          uri = photo.uri,
          contentDescription = null,
          modifier =
              Modifier.size(56.dp).clip(RoundedCornerShape(10.dp)),
      )
      // Round remove badge in the top-end corner of the thumbnail
      Box(
          modifier =
              Modifier.align(Alignment.TopEnd)
                  .padding(2.dp)
                  .size(16.dp)
                  .clip(CircleShape)
                  .background(SysaTraColors.error)
                  .clickable { onRemovePhoto(photo.id) },
          contentAlignment = Alignment.Center,
      ) {
        // The 10 dp icon sits centred in the 16 dp badge, which is inset 2 dp from the corner.
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription =
                stringResource(PublishContextEditorCopy.productPhotoRemoveA11yRes()),
            modifier = Modifier.size(10.dp),
            tint = SysaTraColors.surface,
        )
      }
    }
  }
}
