/*
 * Compose UI for navigating to a wishlist place: two dropdown items that only forward clicks, and
 * a host that shows a dialog of map apps when it is given a place. The host builds its menu once
 * per place id from three inputs: whether the place can be navigated, the last saved provider and
 * which map packages are installed. Picking an entry tries to open that map. If the map opens, the
 * host saves the provider as last used and dismisses; if it fails, the host raises a separate
 * error dialog. The label helper turns each provider into its string and marks the last-used
 * entry.
 */
package com.sysatra.feature.wishlist

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import com.sysatra.core.model.WishlistPlaceDto
import com.sysatra.feature.wishlist.domain.WishlistMapProvider
import com.sysatra.feature.wishlist.domain.WishlistNavigationChoice
import com.sysatra.feature.wishlist.domain.wishlistInstalledMapProviders
import com.sysatra.feature.wishlist.domain.wishlistNavigationMenu
import com.sysatra.feature.wishlist.domain.wishlistPlaceCanNavigate

@Composable
fun WishlistShareLocationMenuItem(onClick: () -> Unit) {
    // The icon is decorative, so it has no content description; the text label names the action.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.wishlist_share_location)) },
        onClick = onClick,
        leadingIcon = { Icon(Icons.Outlined.Send, contentDescription = null) },
    )
}

@Composable
fun WishlistNavigateMenuItem(onClick: () -> Unit) {
    DropdownMenuItem(
        text = { Text(stringResource(R.string.wishlist_navigate_from_list)) },
        onClick = onClick,
        leadingIcon = { Icon(Icons.Outlined.LocationOn, contentDescription = null) },
    )
}

@Composable
fun WishlistNavigationHost(
    dto: WishlistPlaceDto?,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    var showError by remember { mutableStateOf(false) }
    if (dto != null) {
        // The menu is cached by place id. Recomposition, or a new dto with the same id, reuses the
        // list, so the store is read and packages are checked only once for each id.
        val menu = remember(dto.id) {
            val canNav = wishlistPlaceCanNavigate(dto)
            val lastStore = WishlistLastMapNavigationStore(context)
            val last = lastStore.load()
            // The lambda checks each candidate provider's package with this context.
            val installed = wishlistInstalledMapProviders { wishlistMapPackageInstalled(context, it) }
            wishlistNavigationMenu(canNav, last, installed)
        }
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text(dto.displayName) },
            text = {
                Column {
                    menu.forEach { choice ->
                        TextButton(
                            onClick = {
                                val ok = wishlistOpenMap(context, choice.provider, dto)
                                if (ok) {
                                    // The provider is saved only after the map opened, so a failed
                                    // launch never becomes the remembered choice.
                                    WishlistLastMapNavigationStore(context).save(choice.provider)
                                    onDismiss()
                                } else {
                                    // The place dialog stays open, and the error dialog is drawn
                                    // over it so the user can pick another provider.
                                    showError = true
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            val label = wishlistNavigationLabel(choice)
                            Text(
                                text = label,
                                modifier = Modifier.fillMaxWidth(),
                                textAlign = TextAlign.Start,
                            )
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = onDismiss) {
                    Text(stringResource(R.string.common_cancel))
                }
            },
        )
    }
    // The error flag lives outside the dto branch and is remembered, so the error dialog can still
    // show after dto turns null.
    if (showError) {
        AlertDialog(
            onDismissRequest = { showError = false },
            title = { Text(stringResource(R.string.wishlist_navigate_error_title)) },
            text = { Text(stringResource(R.string.wishlist_navigate_error_body)) },
            confirmButton = {
                TextButton(onClick = { showError = false }) {
                    Text(stringResource(R.string.common_cancel))
                }
            },
        )
    }
}

@Composable
private fun wishlistNavigationLabel(choice: WishlistNavigationChoice): String {
    // This `when` is an expression with no else branch, so a new provider value won't compile
    // until it gets a string here.
    val title = when (choice.provider) {
        WishlistMapProvider.System -> stringResource(R.string.wishlist_navigate_system)
        WishlistMapProvider.Baidu -> stringResource(R.string.wishlist_navigate_baidu)
        WishlistMapProvider.Google -> stringResource(R.string.wishlist_navigate_google)
        WishlistMapProvider.Amap -> stringResource(R.string.wishlist_navigate_amap)
    }
    // For the last-used entry, the provider title is passed as the format argument of the
    // last-used string.
    return if (choice.lastUsed) {
        stringResource(R.string.wishlist_navigate_last_used, title)
    } else {
        title
    }
}
