package com.sysatra.feature.wishlist.domain

/** Shared constants for wishlist discover. */
object WishlistDiscoverSpec {
    const val pageSize: Int = 30

    /** Maximum items per family kept in the main run of each priority tier. */
    const val familyMax: Int = 3

    /** Minimum distinct seed categories in the head of each priority tier. */
    const val minCategories: Int = 3

    /** No full swipe actions. */
    const val allowsFullSwipe: Boolean = false

    /** Swipe actions do not include follow. */
    const val swipeIncludesFollow: Boolean = false

    /** Cards show an inline follow action. */
    const val showsInlineFollow: Boolean = true

    const val searchDebounceMillis: Long = 300

    /**
     * Upper bound on pageCount checked by wishlistDiscoverCanLoadMore.
     */
    const val maxLoadedPages: Int = 8

    /**
     * Side and gap share units. With these, two photos are 35 wide each.
     */
    const val mosaicSide: Float = 72f
    const val mosaicGap: Float = 2f
    /**
     * Higher photo counts are clamped to this.
     */
    const val mosaicMaxPhotos: Int = 3
}
