/*
 * Picker step direction, either Previous or Next, with no other values.
 */
package com.sysatra.feature.wishlist.domain

enum class WishlistFootprintPickerDirection {
    Previous,
    Next,
}
