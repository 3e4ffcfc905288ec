/*
 * A click action that submits a bound place through the shared submit function, handing it the
 * adding flag, the error holders and onDismiss along with the submission.
 */
package com.sysatra.feature.wishlist

import androidx.compose.runtime.MutableState
import com.sysatra.feature.wishlist.domain.WishlistBoundPlace
import com.sysatra.feature.wishlist.domain.WishlistPlaceError
import com.sysatra.feature.wishlist.domain.wishlistBoundPlaceSubmission

private class BoundPlaceSubmit(
    private val place: WishlistBoundPlace,
    private val viewModel: WishlistDetailViewModel,
    private val adding: MutableState<Boolean>,
    private val onDismiss: () -> Unit,
    private val placeError: MutableState<WishlistPlaceError?>,
    private val unknown: String,
    private val errorMessage: MutableState<String>,
) : () -> Unit {
    /**
     * wishlistBoundPlaceSubmission(place) is evaluated on each invocation, so every click builds a
     * fresh submission.
     */
    override fun invoke() = submit(
        viewModel,
        adding,
        onDismiss,
        placeError,
        unknown,
        errorMessage,
        wishlistBoundPlaceSubmission(place),
    )
}
