/*
 * Holds ready-made composable lambdas for the wishlist photo deck's button labels, icons and menu
 * text, each resolving its string from resources when it is composed. Callers pass these values
 * into slots instead of writing new lambdas inline.
 */
package com.sysatra.feature.wishlist

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.LocationOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.sysatra.core.design.theme.SysaTraColors

/**
 * As an object, each lambda below is created once at initialization and the same instance is
 * handed to every caller.
 */
object ComposableSingletonsWishlistPhotoReviewKt {
    /**
     * The RowScope receiver lets this fill a slot typed RowScope.() -> Unit, such as a Material 3
     * button's content.
     */
    internal val okButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.wishlist_photo_deck_ok),
        )
    }

    /**
     * The description comes from resources so accessibility services can announce the close
     * action.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = stringResource(R.string.wishlist_photo_deck_close),
            tint = Color.White,
        )
    }

    /**
     * A null contentDescription marks the icon as decorative, so accessibility services skip it.
     */
    internal val locationOffGhostIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.LocationOff,
            contentDescription = null,
            modifier = Modifier.size(DeckSpec.ghostIcon),
            tint = Color.White,
        )
    }

    /**
     * Uses the same DeckSpec.ghostIcon size as the location-off icon, so both ghost icons render
     * at one size.
     */
    internal val checkGhostIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Check,
            contentDescription = null,
            modifier = Modifier.size(DeckSpec.ghostIcon),
            tint = Color.White,
        )
    }

    internal val doneButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.wishlist_photo_deck_done),
        )
    }

    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.wishlist_photo_deck_cancel),
        )
    }

    /**
     * Unlike the button labels, this has no RowScope receiver, so it fits a plain () -> Unit slot.
     */
    internal val libraryMenuTitle: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.wishlist_photo_deck_library_menu_title),
        )
    }

    internal val libraryMenuMessage: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.wishlist_photo_deck_library_menu_message),
        )
    }

    internal val hideActionText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.wishlist_photo_deck_action_hide),
        )
    }

    /**
     * This is the only label here that sets a color, using the theme's error color.
     */
    internal val deleteActionText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.wishlist_photo_deck_action_delete),
            color = SysaTraColors.error,
        )
    }
}
