/*
 * Private closed-or-open state, visible only inside this file.
 */
package com.sysatra.feature.wishlist

private enum class WishlistReveal { Closed, Open }
