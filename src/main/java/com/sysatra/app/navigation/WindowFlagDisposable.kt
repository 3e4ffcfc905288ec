/*
 * On disposal, clears the keep-screen-on flag from the window; with a null window it does nothing.
 */
package com.sysatra.app.navigation

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

internal class WindowFlagDisposable(private val window: Window?) : DisposableEffectResult {
    override fun dispose() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
