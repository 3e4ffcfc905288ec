/*
 * Maps wishlist categories and draft validation errors to localized strings read from resources
 * during composition, and trims a server failure message for display. Both mappings are `when`
 * expressions without an else branch, so they must cover every case. A new category or error
 * therefore needs its own string here before this compiles.
 */
package com.sysatra.feature.wishlist

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.sysatra.feature.wishlist.domain.WishlistCategory
import com.sysatra.feature.wishlist.domain.WishlistDraftError

/** Display name of a wishlist category. */
@Composable
fun wishlistCategoryLabel(category: WishlistCategory): String =
    stringResource(
        when (category) {
            // Each category has its own string id, and stringResource resolves it against the
            // current configuration, so the label follows the device language.
            WishlistCategory.City -> R.string.wishlist_category_city
            WishlistCategory.Spot -> R.string.wishlist_category_spot
            WishlistCategory.Culture -> R.string.wishlist_category_culture
            WishlistCategory.Hotel -> R.string.wishlist_category_hotel
            WishlistCategory.Family -> R.string.wishlist_category_family
            WishlistCategory.Hiking -> R.string.wishlist_category_hiking
            WishlistCategory.Food -> R.string.wishlist_category_food
            WishlistCategory.Onsen -> R.string.wishlist_category_onsen
            WishlistCategory.Resort -> R.string.wishlist_category_resort
            WishlistCategory.Other -> R.string.wishlist_category_other
        },
    )

/** Message shown under the form for a draft that fails validation. */
@Composable
fun wishlistDraftErrorText(error: WishlistDraftError): String =
    stringResource(
        when (error) {
            // These four branches cover every draft error, each with a distinct message, so the
            // user sees which rule the draft broke.
            WishlistDraftError.NameRequired -> R.string.wishlist_draft_error_name_required
            WishlistDraftError.NameTooLong -> R.string.wishlist_draft_error_name_too_long
            WishlistDraftError.DescriptionTooLong -> R.string.wishlist_draft_error_description_too_long
            WishlistDraftError.InvalidCategory -> R.string.wishlist_draft_error_invalid_category
        },
    )

/** A failed save or place add shows the server's message; a blank one stays blank. */
fun wishlistAddPlaceFailureText(message: String): String = message.trim()
