/*
 * Keeps the shop card editor's fixed text content as lambdas stored once in an object, so a
 * composable slot gets the same instance on every recomposition instead of a new lambda. Each
 * label is looked up by a ShopCardEditorCopy resource ID through stringResource when it is
 * composed. Button labels carry a RowScope receiver, and placeholders take none.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.sysatra.core.design.theme.SysaTraColors

internal object ComposableSingletonsOperatorShopCardEditorKt {
    /**
     * Uses the same string as confirmButtonText but has no RowScope receiver and no color, so it
     * fits plain () -> Unit slots and takes the ambient content color.
     */
    internal val confirmText: @Composable () -> Unit = {
        Text(text = stringResource(ShopCardEditorCopy.confirmRes()))
    }

    /**
     * The RowScope receiver matches the content parameter of Material3 buttons. The secondary
     * color sets cancel apart from the primary-colored confirm.
     */
    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(ShopCardEditorCopy.cancelRes()), color = SysaTraColors.textSecondary)
    }

    internal val confirmButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(ShopCardEditorCopy.confirmRes()), color = SysaTraColors.primary)
    }

    /**
     * The error color marks this as the destructive action.
     */
    internal val deleteButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(ShopCardEditorCopy.deleteRes()), color = SysaTraColors.error)
    }

    internal val addProductButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(ShopCardEditorCopy.addProductRes()), color = SysaTraColors.primary)
    }

    /**
     * Placeholders have no receiver, which matches a text field's placeholder slot, and every one
     * renders through SocialPublishPlaceholderText.
     */
    internal val businessNamePlaceholder: @Composable () -> Unit = {
        SocialPublishPlaceholderText(text = stringResource(ShopCardEditorCopy.businessNameRes()))
    }

    internal val atmospherePlaceholder: @Composable () -> Unit = {
        SocialPublishPlaceholderText(text = stringResource(ShopCardEditorCopy.atmosphereRes()))
    }

    internal val ctaPlaceholder: @Composable () -> Unit = {
        SocialPublishPlaceholderText(text = stringResource(ShopCardEditorCopy.ctaRes()))
    }

    internal val productNamePlaceholder: @Composable () -> Unit = {
        SocialPublishPlaceholderText(text = stringResource(ShopCardEditorCopy.productNameRes()))
    }

    internal val productPricePlaceholder: @Composable () -> Unit = {
        SocialPublishPlaceholderText(text = stringResource(ShopCardEditorCopy.productPriceRes()))
    }

    internal val productDescPlaceholder: @Composable () -> Unit = {
        SocialPublishPlaceholderText(text = stringResource(ShopCardEditorCopy.productDescRes()))
    }

    internal val highlightsPlaceholder: @Composable () -> Unit = {
        SocialPublishPlaceholderText(text = stringResource(ShopCardEditorCopy.highlightsRes()))
    }
}
