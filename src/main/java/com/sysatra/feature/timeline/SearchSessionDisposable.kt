/*
 * Ends the view model's search session when a Compose effect is disposed, unless the hosting
 * Activity is only being recreated for a configuration change.
 */
package com.sysatra.feature.timeline

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

internal class SearchSessionDisposable(
    private val context: Context,
    private val viewModel: TimelineSearchViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        // Keep the search session alive across configuration changes.
        if (context is Activity && context.isChangingConfigurations) return
        viewModel.abandonSearchSession()
    }
}
