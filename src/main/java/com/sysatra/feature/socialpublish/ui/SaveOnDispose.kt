/*
 * Compose disposal result that saves the editor when the effect leaves composition.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.runtime.DisposableEffectResult

internal class SaveOnDispose(private val viewModel: PublishContextEditorViewModel) : DisposableEffectResult {
    override fun dispose() {
        // Uses a blocking save because dispose cannot suspend.
        viewModel.saveBlockingOnDispose()
    }
}
