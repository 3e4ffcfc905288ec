/*
 * Wraps the view model's variant application as a one-argument function value that callers can
 * pass as a callback.
 */
package com.sysatra.feature.socialpublish.ui

import com.sysatra.feature.socialpublish.domain.LongformGenerateVariant

internal class ApplyVariantFunction(
    private val viewModel: LongformArticleEntryViewModel,
) : (LongformGenerateVariant) -> Unit {
    override fun invoke(variant: LongformGenerateVariant) =
        viewModel.applyVariant(variant)
}
