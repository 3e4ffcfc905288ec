/*
 * Wraps viewModel.dismissMergeSuggestion as a (MergeSuggestionDto) -> Unit callback, passing the
 * suggestion through unchanged.
 */
package com.sysatra.feature.people

import com.sysatra.core.model.MergeSuggestionDto

private class DismissMergeSuggestion(
    private val viewModel: PeopleViewModel,
) : (MergeSuggestionDto) -> Unit {
    override fun invoke(suggestion: MergeSuggestionDto) = viewModel.dismissMergeSuggestion(suggestion)
}
