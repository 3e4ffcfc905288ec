/*
 * Sets up edge-to-edge full-screen Compose dialogs. Two DialogProperties factories turn off
 * platform width and decor fitting. An effect makes the hosting dialog window draw behind the
 * system bars, and modifiers pad bottom content by the navigation-bar inset. The scaffold stacks a
 * top bar, a weighted content area and an optional padded bottom bar. The effect must run inside
 * the dialog's content so that its view-parent walk reaches the dialog window.
 */
package com.sysatra.feature.socialpublish.ui

import android.view.ViewParent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import com.sysatra.core.design.theme.SysaTraColors
import kotlin.comparisons.maxOf

fun socialFullScreenDialogProperties(): DialogProperties {
    return DialogProperties(
        usePlatformDefaultWidth = false,
        decorFitsSystemWindows = false,
    )
}

/**
 * Unlike socialFullScreenDialogProperties, back presses and outside taps leave the dialog open, so
 * only the caller's own state change closes it.
 */
fun socialCaptionGenerationBlockingDialogProperties(): DialogProperties {
    return DialogProperties(
        dismissOnBackPress = false,
        dismissOnClickOutside = false,
        usePlatformDefaultWidth = false,
        decorFitsSystemWindows = false,
    )
}

@Composable
fun EnableFullScreenDialogWindowInsets() {
    val view = LocalView.current
    // Keyed on the view, so the walk reruns only when the hosting view changes; onDispose does
    // nothing, so decor fitting is never restored.
    DisposableEffect(view) {
        // Walk up the view hierarchy to find the dialog window hosting this composition.
        var ancestorView: ViewParent? = view.parent
        // If no ancestor is a DialogWindowProvider, the loop ends at the root and leaves every
        // window unchanged.
        while (ancestorView != null) {
            if (ancestorView is DialogWindowProvider) {
                val dialogWindow = ancestorView.window
                WindowCompat.setDecorFitsSystemWindows(dialogWindow, false)
                // Re-dispatches insets after decor fitting is turned off, so the window's insets
                // are delivered again under the new setting.
                ViewCompat.requestApplyInsets(dialogWindow.decorView)
                break
            }
            ancestorView = ancestorView.parent
        }
        onDispose { }
    }
}

@Composable
fun Modifier.dialogBottomSafe(
    bottomPadding: Dp = 0.dp,
    addMinimum: Boolean = true,
): Modifier {
    val navigationBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // With a 24dp navigation bar and addMinimum, the result is max(24, 48) = 48dp, and
    // bottomPadding 8 makes it 56dp; without the minimum it is 24 + 8 = 32dp.
    val minimumBottom = if (addMinimum) maxOf(navigationBottom, 48.dp) else navigationBottom
    return padding(bottom = minimumBottom + bottomPadding)
}

@Composable
fun Modifier.dialogScrollBottomInset(
    bottomPadding: Int = 0,
    addMinimum: Boolean = true,
): Modifier {
    // The Int is read as a dp count, so 16 becomes 16.dp.
    return dialogBottomSafe(bottomPadding = bottomPadding.dp, addMinimum = addMinimum)
}

@Composable
fun SocialFullScreenDialogScaffold(
    topBar: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    bottomBar: (@Composable () -> Unit)? = null,
    addMinimum: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(SysaTraColors.background),
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            topBar()
        }
        // weight(1f) gives the content all height left over after the top and bottom bars, which
        // keeps the bottom bar at the bottom edge.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        ) {
            content()
        }
        if (bottomBar != null) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(SysaTraColors.background)
                    .dialogBottomSafe(addMinimum = addMinimum)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            ) {
                bottomBar()
            }
        }
    }
}
