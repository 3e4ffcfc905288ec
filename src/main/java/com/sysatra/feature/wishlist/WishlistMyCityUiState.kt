/*
 * Immutable snapshot of the my-city screen that WishlistMyCityViewModel publishes: the city list,
 * the open city's detail and selected group, busy and error flags, and the wishlist picker's
 * pending place.
 */
package com.sysatra.feature.wishlist

import com.sysatra.core.model.MyCityDetailDto
import com.sysatra.core.model.MyCityPlaceDto
import com.sysatra.core.model.MyCitySummaryDto
import com.sysatra.core.model.WishlistSummaryDto

data class WishlistMyCityUiState(
    val cities: List<MyCitySummaryDto> = emptyList(),
    val detail: MyCityDetailDto? = null,
    val group: String = GROUP_VISITED,
    val loading: Boolean = true,
    val working: Boolean = false,
    val errorMessage: String? = null,
    val myWishlists: List<WishlistSummaryDto> = emptyList(),
    val pendingPlace: MyCityPlaceDto? = null,
    val wishlistPickerOpen: Boolean = false,
)
