package com.sysatra.feature.wishlist.domain

import com.sysatra.core.model.WishlistPlaceDto

/** What the add-place sheet adds: a single place or a whole city. */
enum class WishlistAddKind { Place, City }

/** A route whose places are all city-scoped preselects City; otherwise Place. */
fun wishlistDefaultAddKind(places: List<WishlistPlaceDto>): WishlistAddKind =
    if (places.isNotEmpty() && places.all { it.scope == "city" }) WishlistAddKind.City else WishlistAddKind.Place
