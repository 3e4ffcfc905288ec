package com.sysatra.feature.wishlist

import android.net.Uri
import com.sysatra.feature.timeline.PhotoLibraryDeleteRequests

/** A photo-library deletion waiting for the screen to launch Android's consent request. */
internal class PendingDelete(
    val ids: List<Long>,
    val uris: List<Uri>,
    val consent: PhotoLibraryDeleteRequests.ConsentMode,
    val already: List<Long>,
    val onResult: (WishlistLibraryDeleteOutcome) -> Unit,
)
