/*
 * Holds composable lambdas for an order history screen's semibold title and back-arrow icon. There
 * are two pairs with identical content, so callers get separate but equal instances.
 */
package com.sysatra.feature.print

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Generated ComposableSingletons helper.
internal object ComposableSingletonsPrintOrderHistoryScreenKt {

    @JvmField
    val HistoryTitle: @Composable () -> Unit = @Composable {
        Text("订单历史", fontWeight = FontWeight.SemiBold)
    }

    @JvmField
    val BackIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Default.ArrowBack,
            contentDescription = "返回",
        )
    }

    /**
     * Same text and weight as HistoryTitle, but a change to one does not reach the other, so edit
     * both together.
     */
    @JvmField
    val HistoryTitleSecond: @Composable () -> Unit = @Composable {
        Text("订单历史", fontWeight = FontWeight.SemiBold)
    }

    /**
     * Duplicates BackIcon, including its accessibility description, so keep the two in step.
     */
    @JvmField
    val BackIconSecond: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Default.ArrowBack,
            contentDescription = "返回",
        )
    }
}
