/*
 * Turns exceptions from WeChat sign-in and the API layer into the AuthUiError a screen shows. Each
 * WeChatAuthException subtype maps to one fixed error. An ApiException is sorted by its code and
 * its message text, and every other exception falls back to OperationFailed.
 */
@file:JvmName("AuthUiErrorKt")

package com.sysatra.feature.auth

import com.sysatra.core.network.ApiException
import com.sysatra.feature.auth.wechat.WeChatAuthException

fun authUiErrorOf(error: Exception): AuthUiError =
    when (error) {
        is WeChatAuthException.NotConfigured -> AuthUiError.WeChatNotConfigured
        is WeChatAuthException.NotInstalled -> AuthUiError.WeChatNotInstalled
        is WeChatAuthException.Cancelled -> AuthUiError.WeChatCancelled
        is WeChatAuthException.Failed -> AuthUiError.WeChatAuthFailed
        is ApiException -> {
            // A null message becomes empty and fails every text check, so only the 409 branch can
            // still pick a specific error. Matching ignores case, so a 401 whose message contains
            // "Invalid Code" gives InvalidSmsCode.
            val message = error.message.orEmpty()
            when {
                error.code == 401 && message.contains("invalid code", ignoreCase = true) -> AuthUiError.InvalidSmsCode
                error.code == 401 && message.contains("wechat session expired", ignoreCase = true) -> {
                    AuthUiError.WeChatSessionExpired
                }
                error.code == 503 && message.contains("wechat", ignoreCase = true) -> {
                    AuthUiError.WeChatServerUnconfigured
                }
                // Any 409 maps to WeChatAlreadyBound whatever its message, while a 401 or 503
                // whose text matches nothing falls through to RequestFailed.
                error.code == 409 -> AuthUiError.WeChatAlreadyBound
                else -> AuthUiError.RequestFailed
            }
        }
        else -> AuthUiError.OperationFailed
    }
