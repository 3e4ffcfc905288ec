package com.sysatra.feature.socialpublish.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.util.Locale

/**
 * Opens a place picked for a post in a map app: the AMap POI page or the Baidu address search when
 * the app is installed, otherwise the same page on the web.
 */
internal object BaiduMapLauncher {
    private const val SOURCE_APPLICATION = "SysaTra"

    /**
     * The AMap app's page of the POI, else the AMap web marker at its coordinates; false when
     * neither could be started.
     */
    fun openAmapPoiDetailOrWebMap(
        context: Context,
        poiId: String,
        latitude: Double,
        longitude: Double,
        name: String,
    ): Boolean {
        val app = "androidamap://viewMap?sourceApplication=$SOURCE_APPLICATION" +
            "&poiid=${Uri.encode(poiId)}&poiname=${Uri.encode(name)}" +
            "&lat=${coordinate(latitude)}&lon=${coordinate(longitude)}&dev=0"
        val web = "https://uri.amap.com/marker?position=${coordinate(longitude)},${coordinate(latitude)}" +
            "&name=${Uri.encode(name)}&src=$SOURCE_APPLICATION&coordinate=gaode&callnative=0"
        return openFirst(context, app, web)
    }

    /** The Baidu app's search for the address, else the Baidu web map's. */
    fun openAddressSearchOrWebMap(context: Context, address: String) {
        val app = "baidumap://map/geocoder?address=${Uri.encode(address)}&src=$SOURCE_APPLICATION"
        val web = "https://api.map.baidu.com/geocoder?address=${Uri.encode(address)}" +
            "&output=html&src=$SOURCE_APPLICATION"
        openFirst(context, app, web)
    }

    // Locale.US keeps '.' as the decimal separator.
    private fun coordinate(value: Double): String = "%.6f".format(Locale.US, value)

    private fun openFirst(context: Context, vararg uris: String): Boolean =
        uris.any { uri ->
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // An app link that nothing handles falls through to the next one.
            intent.resolveActivity(context.packageManager) != null &&
                try {
                    context.startActivity(intent)
                    true
                } catch (_: ActivityNotFoundException) {
                    false
                }
        }
}
