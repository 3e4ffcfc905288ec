package com.sysatra.feature.wishlist.domain

/**
 * Effect of a single deck action on a photo, used to apply and undo that action.
 */
sealed interface WishlistPhotoDeckEffect {
    /** No effect; reverses to itself. */
    data object None : WishlistPhotoDeckEffect

    /**
     * Reversing twice returns an equal Bind with the same id.
     */
    data class Bind(val id: String) : WishlistPhotoDeckEffect

    data class Unbind(val id: String) : WishlistPhotoDeckEffect

    /**
     * Its reversed value is null, so an undo built on reversed has nothing to apply for a delete.
     */
    data class Delete(val id: String) : WishlistPhotoDeckEffect

    /**
     * Reject and its reverse, Unreject, are the only id-carrying effects that leave
     * changesPhotoLinks false.
     */
    data class Reject(val id: String) : WishlistPhotoDeckEffect

    data class Unreject(val id: String) : WishlistPhotoDeckEffect

    data class Hide(val id: String) : WishlistPhotoDeckEffect

    data class Unhide(val id: String) : WishlistPhotoDeckEffect

    /** True for effects that change the photo's links: bind, unbind, hide, unhide and delete. */
    val changesPhotoLinks: Boolean
        get() = this is Bind || this is Unbind || this is Hide || this is Unhide || this is Delete

    /**
     * The effect that undoes this one. Delete cannot be reversed and returns null.
     */
    val reversed: WishlistPhotoDeckEffect?
        get() =
            when (this) {
                None -> None
                is Bind -> Unbind(id)
                is Unbind -> Bind(id)
                is Reject -> Unreject(id)
                is Unreject -> Reject(id)
                is Hide -> Unhide(id)
                is Unhide -> Hide(id)
                is Delete -> null
            }
}
