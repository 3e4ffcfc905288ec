package com.sysatra.feature.wishlist

import com.sysatra.core.model.WishlistPlaceDto
import com.sysatra.feature.wishlist.domain.WishlistNearbyBuckets

/**
 * The pinned rows together with the nearby buckets they were partitioned against, kept as one value.
 */
internal data class WishlistPinnedRows(val rows: List<WishlistPlaceDto>, val buckets: WishlistNearbyBuckets?)
