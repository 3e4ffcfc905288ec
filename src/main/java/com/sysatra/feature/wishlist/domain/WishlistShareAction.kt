/*
 * A closed set of three share targets with no fields or behavior beyond the constant names.
 */
package com.sysatra.feature.wishlist.domain

enum class WishlistShareAction {
    WeChat,
    Poster,
    Moments,
}
