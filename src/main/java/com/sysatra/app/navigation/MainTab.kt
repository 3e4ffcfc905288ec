/*
 * Defines the main bottom-navigation tabs, each pairing a route string, a label string resource,
 * and an outlined icon with a filled icon for the selected state. The companion collects every
 * route into a set for lookup and builds the five tabs actually shown. In that list the fourth
 * slot depends on whether the print surface is enabled.
 */
package com.sysatra.app.navigation

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle as FilledAccountCircle
import androidx.compose.material.icons.filled.Collections as FilledCollections
import androidx.compose.material.icons.filled.History as FilledHistory
import androidx.compose.material.icons.filled.Photo as FilledPhoto
import androidx.compose.material.icons.filled.Place as FilledPlace
import androidx.compose.material.icons.filled.Print as FilledPrint
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Collections
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Print
import androidx.compose.ui.graphics.vector.ImageVector

import com.sysatra.app.R
import com.sysatra.core.common.PrintSurfaceFeature

enum class MainTab(
    val route: String,
    @StringRes val labelRes: Int,
    val icon: ImageVector,
    val selectedIcon: ImageVector
) {
    Photos("photos", R.string.tab_photos, Icons.Outlined.Photo, Icons.Filled.FilledPhoto),
    Albums("albums", R.string.tab_albums, Icons.Outlined.Collections, Icons.Filled.FilledCollections),
    Wishlist("wishlist", R.string.tab_wishlist, Icons.Outlined.Place, Icons.Filled.FilledPlace),
    Print("print", R.string.tab_print, Icons.Outlined.Print, Icons.Filled.FilledPrint),
    Publish("publish", R.string.tab_publish, Icons.Outlined.History, Icons.Filled.FilledHistory),
    Profile("profile", R.string.tab_profile, Icons.Outlined.AccountCircle, Icons.Filled.FilledAccountCircle);

    companion object {
        /**
         * Holds all six routes, including whichever of Print or Publish is currently hidden, so a
         * route check matches either tab regardless of the print flag.
         */
        val routeSet: Set<String> = entries.map { it.route }.toSet()

        /** 「打印」Tab 关闭时，第四位换为「发布」历史。 */
        fun visibleTabs(printEnabled: Boolean = PrintSurfaceFeature.isEnabled()): List<MainTab> =
            listOf(
                Photos,
                Albums,
                Wishlist,
                if (printEnabled) Print else Publish,
                Profile
            )
    }
}
