package com.sysatra.feature.wishlist.domain

/**
 * Restore deals only photos not yet bound. Revision deals what is already bound and may be
 * unbound.
 */
enum class WishlistPhotoDeckMode {
    /**
     * Deals photos not yet bound.
     */
    BindUnbound,
    /**
     * Deals bound photos, which may be unbound.
     */
    ManageBound,
}
