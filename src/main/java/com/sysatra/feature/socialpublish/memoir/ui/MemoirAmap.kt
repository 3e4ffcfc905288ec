package com.sysatra.feature.socialpublish.memoir.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import com.amap.api.maps.model.LatLng
import com.sysatra.feature.socialpublish.memoir.domain.FootprintCityStop
import com.sysatra.feature.wishlist.domain.wishlistWgs84ToGcj02

/**
 * What the memoir's AMap views need around the map itself: the SDK key, the privacy step, the
 * hosting activity and stop positions in the map's datum.
 */
object MemoirAmap {
    private const val API_KEY_META_DATA = "com.amap.api.v2.apikey"

    /** The AMap key from the manifest's meta-data; blank when none is set, and no map is drawn. */
    fun sdkKey(context: Context): String =
        runCatching {
            context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData
                ?.getString(API_KEY_META_DATA)
        }.getOrNull().orEmpty()

    /** The map in use asks for no privacy agreement before its views are created. */
    fun ensurePrivacyAgreed(context: Context) = Unit

    /** The activity a context belongs to, unwrapping context wrappers; null when there is none. */
    fun findActivity(context: Context): Activity? {
        var current: Context? = context
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }

    /** Stops are stored in WGS-84; AMap draws in GCJ-02. */
    fun gcjLatLng(stop: FootprintCityStop): LatLng {
        val point = wishlistWgs84ToGcj02(stop.coordinate.latitude, stop.coordinate.longitude)
        return LatLng(point.latitude, point.longitude)
    }
}
