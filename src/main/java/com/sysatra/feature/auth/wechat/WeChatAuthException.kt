/*
 * Closed set of WeChat authorization errors: three singleton cases without a message, and Failed
 * with an optional message.
 */
package com.sysatra.feature.auth.wechat

sealed class WeChatAuthException(message: String? = null) : Exception(message) {
    data object NotInstalled : WeChatAuthException()
    data object NotConfigured : WeChatAuthException()
    data object Cancelled : WeChatAuthException()
    class Failed(message: String? = null) : WeChatAuthException(message)
}
