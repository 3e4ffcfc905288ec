/*
 * Encodes newly chosen cover photos on the IO dispatcher, then asks the view model to save the
 * selection with those JPEGs. It reports the result through the callbacks.
 */
package com.sysatra.feature.wishlist

import android.content.Context
import com.sysatra.feature.wishlist.domain.WishlistCoverPhoto
import com.sysatra.feature.wishlist.domain.WishlistCoverSaveNotice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveWishlistCoverSelection(
    chosen: List<String>,
    known: Map<String, String>,
    photos: Map<String, WishlistCoverPhoto>,
    context: Context,
    viewModel: WishlistDetailViewModel,
    notice: WishlistCoverSaveNotice,
    savedNotice: (WishlistCoverSaveNotice?) -> Unit,
    failed: (Boolean) -> Unit,
    saving: (Boolean) -> Unit,
) {

    // Only photos without a known asset id are encoded for upload.
    val jpegs = withContext(Dispatchers.IO) {
        buildMap {
            for (id in chosen) {
                if (known[id].isNullOrBlank()) {
                    val photo = photos[id] ?: continue
                    val uri = photo.uri ?: continue
                    // A photo that is missing, has no uri or fails to encode is skipped. So jpegs
                    // can hold fewer entries than there are unknown ids.
                    val original = WishlistCoverJpeg.encode(context, uri) ?: continue

                    put(id, original)
                }
            }
        }
    }

    runCatching {
        viewModel.saveCoverSelection(
            chosen,
            known,
            jpegs,
        )
    }.onSuccess {
        savedNotice(notice)
    }.onFailure {
        // Any exception from the save lands here, and no saved notice is shown.
        failed(true)
    }.also {
        // Clearing the saving flag runs after either outcome's callback.
        saving(false)
    }
}
