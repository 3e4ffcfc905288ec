/*
 * Lists the authentication errors the UI can show. Each case is a singleton that carries the
 * Android string resource ID of its message, so a screen turns any error into text through
 * messageRes alone.
 */
package com.sysatra.feature.auth

/**
 * Because the class is sealed, a when over AuthUiError can cover every case without an else
 * branch, and data objects give each case a readable toString.
 */
sealed class AuthUiError(val messageRes: Int) {
    data object InvalidPhone : AuthUiError(R.string.auth_invalid_phone)

    data object InvalidSmsCode : AuthUiError(R.string.auth_error_invalid_sms)

    data object LoginFailed : AuthUiError(R.string.auth_login_failed)

    data object OperationFailed : AuthUiError(R.string.auth_error_operation_failed)

    data object RequestFailed : AuthUiError(R.string.auth_error_request_failed)

    data object SendFailed : AuthUiError(R.string.auth_send_failed)

    data object WeChatAlreadyBound : AuthUiError(R.string.auth_error_wechat_already_bound)

    data object WeChatAuthFailed : AuthUiError(R.string.auth_error_wechat_auth_failed)

    data object WeChatCancelled : AuthUiError(R.string.auth_error_wechat_cancelled)

    data object WeChatNotConfigured : AuthUiError(R.string.auth_error_wechat_not_configured)

    data object WeChatNotInstalled : AuthUiError(R.string.auth_error_wechat_not_installed)

    data object WeChatServerUnconfigured : AuthUiError(R.string.auth_error_wechat_server_unconfigured)

    data object WeChatSessionExpired : AuthUiError(R.string.auth_error_wechat_session_expired)
}
