/*
 * Holds three fixed composable lambdas for a print-marking sheet: a semibold title, a back-arrow
 * icon and a cancel label. Each is built once in an object, so every use passes the same instance.
 */
package com.sysatra.feature.print

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Generated ComposableSingletons helper.
internal object ComposableSingletonsExternalPrintMarkSheetKt {

    @JvmField
    val ExternalPrintTitle: @Composable () -> Unit = @Composable {
        Text("标记外部打印", fontWeight = FontWeight.SemiBold)
    }

    @JvmField
    val CloseIcon: @Composable () -> Unit = @Composable {
        // The arrow is auto-mirrored, so it flips in right-to-left layouts; the second argument is
        // its accessibility description.
        Icon(Icons.AutoMirrored.Default.ArrowBack, "关闭")
    }

    @JvmField
    val CancelText: @Composable () -> Unit = @Composable {
        Text("取消")
    }
}
