/*
 * Adds bottom padding that keeps digitization content clear of the navigation bar, with a minimum
 * height.
 */
package com.sysatra.feature.digitization

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun Modifier.digitizationBottomSafe(extra: Dp = 12.dp): Modifier {
    val inset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // Insets under 40dp are raised to 40dp: a 24dp bar with the default extra gives 52dp, while a
    // 48dp bar gives 60dp.
    val safe = if (inset < 40.dp) 40.dp else inset
    return this.padding(bottom = safe + extra)
}
