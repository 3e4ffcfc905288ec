package com.sysatra.feature.wishlist

import com.sysatra.feature.wishlist.domain.WishlistPhotoLibraryAction

/** Confirmation prompts for a photo-library action. */
internal sealed interface LibraryPrompt {
    data object Menu : LibraryPrompt
    /**
     * Carries the chosen action so the confirm step knows what to run.
     */
    data class Confirm(val action: WishlistPhotoLibraryAction) : LibraryPrompt
}
