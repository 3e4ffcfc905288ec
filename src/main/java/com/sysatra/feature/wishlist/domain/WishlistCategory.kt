package com.sysatra.feature.wishlist.domain

/**
 * Changing a wire value stops existing strings from matching it.
 */
enum class WishlistCategory(val wire: String) {
    City("city"),
    Spot("spot"),
    Culture("culture"),
    Hotel("hotel"),
    Family("family"),
    Hiking("hiking"),
    Food("food"),
    Onsen("onsen"),
    Resort("resort"),
    Other("other");

    companion object {
        /**
         * Exact, case-sensitive match; any unknown string, e.g. "City", becomes Other.
         */
        fun fromWire(wire: String): WishlistCategory =
            entries.firstOrNull { it.wire == wire } ?: Other

        /** True only when [wire] is the wire value of one of the categories,
         *  unlike [fromWire], which falls back to [Other] for unknown values. */
        fun isValidWire(wire: String): Boolean =
            entries.any { it.wire == wire }
    }
}
