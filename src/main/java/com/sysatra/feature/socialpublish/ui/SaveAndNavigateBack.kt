/*
 * Suspends until the editor's save completes, then invokes the back-navigation callback.
 */
package com.sysatra.feature.socialpublish.ui

internal suspend fun saveAndNavigateBack(
    viewModel: PublishContextEditorViewModel,
    onNavigateBack: () -> Unit,
) {
    viewModel.saveNowAndAwait()
    onNavigateBack()
}
