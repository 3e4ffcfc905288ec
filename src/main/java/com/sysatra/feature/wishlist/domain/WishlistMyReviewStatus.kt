/*
 * Lists the two review states that wishlistMyReviewStatus can parse from text.
 */
package com.sysatra.feature.wishlist.domain

enum class WishlistMyReviewStatus { Pending, Rejected }
