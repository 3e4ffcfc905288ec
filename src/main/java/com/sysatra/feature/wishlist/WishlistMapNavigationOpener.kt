/*
 * Checks whether a provider's map app is installed and opens external navigation to a wishlist
 * place. wishlistOpenMap builds the URI with wishlistMapNavigationUri and sends a VIEW intent.
 * Both functions report a problem as false and do not throw.
 */
package com.sysatra.feature.wishlist

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

import com.sysatra.core.model.WishlistPlaceDto
import com.sysatra.feature.wishlist.domain.wishlistMapNavigationUri
import com.sysatra.feature.wishlist.domain.WishlistMapProvider

private const val LastMapKey = "wishlist.place.lastMapNavigationProvider"
private const val LastMapPrefs = "wishlist_last_map_navigation"

/** Provider install probe; a null packageName skips detection and counts as installed. */
fun wishlistMapPackageInstalled(context: Context, provider: WishlistMapProvider): Boolean {
    val pkg = provider.packageName ?: return true
    return try {
        // Android 13 (TIRAMISU) added the PackageInfoFlags overload. Older releases only accept
        // the int-flags form, which is deprecated on newer ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(pkg, 0)
        }
        true
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }
}

/**
 * Launches external navigation. Returns false when no navigation URI can be built
 * or no activity handles the intent.
 */
fun wishlistOpenMap(context: Context, provider: WishlistMapProvider, place: WishlistPlaceDto): Boolean {
    val uri = wishlistMapNavigationUri(provider, place) ?: return false
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
    // When a package is set, only that app can take the intent. If it is absent, the launch throws
    // ActivityNotFoundException and the function returns false.
    provider.packageName?.let(intent::setPackage)
    return try {
        context.startActivity(intent)
        true
    } catch (_: ActivityNotFoundException) {
        false
    }
}
