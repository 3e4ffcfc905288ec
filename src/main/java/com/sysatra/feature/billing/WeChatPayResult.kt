/*
 * Closed set of payment outcomes; only Failed carries a message.
 */
package com.sysatra.feature.billing

sealed class WeChatPayResult {
    data object Success : WeChatPayResult()

    data object Cancelled : WeChatPayResult()

    data class Failed(
        val message: String,
    ) : WeChatPayResult()
}
