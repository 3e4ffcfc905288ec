/*
 * Outcome of a WeChat bind: success, or failure carrying an AuthUiError.
 */
package com.sysatra.feature.auth

sealed class WeChatBindResult {
    data object Success : WeChatBindResult()
    data class Failed(val error: AuthUiError) : WeChatBindResult()
}
