package com.sysatra.feature.wishlist.domain

/** 滑动选择的意图：选中或取消选中。 */
enum class WishlistFootprintSwipeIntent { Selecting, Deselecting }
