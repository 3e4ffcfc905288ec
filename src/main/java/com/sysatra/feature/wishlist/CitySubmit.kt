/*
 * A click action that submits a city entry through the shared submit function, passing along the
 * adding flag, error holders and onDismiss captured at construction.
 */
package com.sysatra.feature.wishlist

import androidx.compose.runtime.MutableState
import com.sysatra.feature.wishlist.domain.WishlistCityEntry
import com.sysatra.feature.wishlist.domain.WishlistPlaceError
import com.sysatra.feature.wishlist.domain.wishlistCitySubmission

private class CitySubmit(
    private val entry: WishlistCityEntry,
    private val viewModel: WishlistDetailViewModel,
    private val adding: MutableState<Boolean>,
    private val onDismiss: () -> Unit,
    private val placeError: MutableState<WishlistPlaceError?>,
    private val unknown: String,
    private val errorMessage: MutableState<String>,
) : () -> Unit {
    /**
     * wishlistCitySubmission(entry) is evaluated on each invocation, so every click builds a fresh
     * submission.
     */
    override fun invoke() = submit(
        viewModel,
        adding,
        onDismiss,
        placeError,
        unknown,
        errorMessage,
        wishlistCitySubmission(entry),
    )
}
