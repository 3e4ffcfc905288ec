/*
 * A click action that submits a nearby place by converting its identified value with toSubmission
 * and passing it to the shared submit function.
 */
package com.sysatra.feature.wishlist

import androidx.compose.runtime.MutableState
import com.sysatra.feature.wishlist.domain.WishlistAddNearbyPlace
import com.sysatra.feature.wishlist.domain.WishlistPlaceError
import com.sysatra.feature.wishlist.domain.toSubmission

internal class NearbyPlaceSubmit(
    private val place: WishlistAddNearbyPlace,
    private val viewModel: WishlistDetailViewModel,
    private val adding: MutableState<Boolean>,
    private val onDismiss: () -> Unit,
    private val placeError: MutableState<WishlistPlaceError?>,
    private val unknown: String,
    private val errorMessage: MutableState<String>,
) : () -> Unit {
    /**
     * The conversion runs on each click, while adding, the error holders and onDismiss pass
     * through unchanged.
     */
    override fun invoke() = submit(
        viewModel,
        adding,
        onDismiss,
        placeError,
        unknown,
        errorMessage,
        place.identified.toSubmission(),
    )
}
