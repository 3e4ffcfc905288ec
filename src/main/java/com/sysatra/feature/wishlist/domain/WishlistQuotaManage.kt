/*
 * Two-valued choice between managing one's own lists or followed lists.
 */
package com.sysatra.feature.wishlist.domain

enum class WishlistQuotaManage { Mine, Followed }
