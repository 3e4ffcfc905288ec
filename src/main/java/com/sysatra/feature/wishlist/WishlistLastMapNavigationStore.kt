/*
 * Persists one global last-used map navigation provider as its raw string, read back through
 * fromRaw.
 */
package com.sysatra.feature.wishlist

import android.content.Context
import android.content.SharedPreferences

import com.sysatra.feature.wishlist.domain.WishlistMapProvider

/**
 * "最近用的地图"导航 provider 的持久化:独立的 prefs 文件(wishlist_last_map_navigation),只存一个全局值。
 */
class WishlistLastMapNavigationStore(context: Context) {
    /**
     * applicationContext avoids retaining an Activity through the prefs.
     */
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("wishlist_last_map_navigation", Context.MODE_PRIVATE)

    /**
     * Null before any save or for an unknown stored value.
     */
    fun load(): WishlistMapProvider? =
        WishlistMapProvider.fromRaw(prefs.getString(KEY, null))

    fun save(provider: WishlistMapProvider) {
        // apply writes to disk asynchronously, but an immediate load still sees the new value.
        prefs.edit().putString(KEY, provider.raw).apply()
    }

    private companion object {
        /**
         * Each save overwrites this single key.
         */
        const val KEY = "wishlist.place.lastMapNavigationProvider"
    }
}
