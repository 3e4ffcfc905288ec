/*
 * Reports an image by its id and puts the returned text into notice.
 */
package com.sysatra.feature.wishlist

import androidx.compose.runtime.MutableState
import com.sysatra.core.model.WishlistPoiImageDto

internal suspend fun reportImage(
    report: suspend (String) -> String,
    target: WishlistPoiImageDto,
    notice: MutableState<String?>,
) {
    notice.value = report(target.id)
}
