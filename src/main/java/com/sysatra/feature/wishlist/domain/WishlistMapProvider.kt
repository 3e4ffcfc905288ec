package com.sysatra.feature.wishlist.domain

/**
 * The apps [wishlistMapNavigationUri] knows how to address.
 *
 * Whether a package is actually installed is the caller's concern; only the catalog
 * lives down here.
 */
enum class WishlistMapProvider(val raw: String, val packageName: String?) {
    /** `baidumap://`. */
    Baidu(raw = "baidu", packageName = "com.baidu.BaiduMap"),

    /** `androidamap://` — listed after Baidu. */
    Amap(raw = "amap", packageName = "com.autonavi.minimap"),

    /** `google.navigation:`. */
    Google(raw = "google", packageName = "com.google.android.apps.maps"),

    /**
     * `geo:` — owned by no single vendor: it opens the user's own default map app. Keeping
     * it in the catalog means the picker always has an entry, so a user with no map app
     * installed at all still sees the sheet instead of a dead button.
     */
    System(raw = "system", packageName = null);

    /**
     * displayOrder alone fixes both the sheet order and the probe list, independent of enum
     * declaration order. fromRaw matches raw exactly and case-sensitively. Since every raw is
     * non-null, a null input always yields null.
     */
    companion object {
        /**
         * The canonical offering order, shared by the picker and the installation probe.
         */
        val displayOrder: List<WishlistMapProvider> = listOf(Baidu, Amap, Google, System)

        /**
         * What to probe for installation: everything with a package.
         *
         * [System] is excluded because `geo:` opens the platform's default map app and is not
         * optional.
         */
        val probeRequired: List<WishlistMapProvider> =
            displayOrder.filterNot { it == System }

        /**
         * Parses a persisted raw value; null when it is missing or names no known provider.
         */
        fun fromRaw(raw: String?): WishlistMapProvider? = entries.firstOrNull { it.raw == raw }
    }
}
