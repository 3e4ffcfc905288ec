/*
 * A click action that submits one search candidate through the shared submit function, with the
 * adding flag, error holders and onDismiss it was built with.
 */
package com.sysatra.feature.wishlist

import androidx.compose.runtime.MutableState
import com.sysatra.feature.wishlist.domain.WishlistAddPlaceCandidate
import com.sysatra.feature.wishlist.domain.WishlistPlaceError
import com.sysatra.feature.wishlist.domain.toSubmission

private class CandidateSubmit(
    private val candidate: WishlistAddPlaceCandidate,
    private val viewModel: WishlistDetailViewModel,
    private val adding: MutableState<Boolean>,
    private val onDismiss: () -> Unit,
    private val placeError: MutableState<WishlistPlaceError?>,
    private val unknown: String,
    private val errorMessage: MutableState<String>,
) : () -> Unit {
    /**
     * candidate.toSubmission() runs on each invocation, so every click builds its own submission.
     */
    override fun invoke() = submit(
        viewModel,
        adding,
        onDismiss,
        placeError,
        unknown,
        errorMessage,
        candidate.toSubmission(),
    )
}
