package com.sysatra.feature.wishlist.domain

/** 照片卡片的滑动方向。 */
enum class WishlistPhotoSwipe { Right, Left }
