/*
 * Screen state for login methods: bound credentials, loading and WeChat-binding flags, and an
 * optional notice.
 */
package com.sysatra.feature.profile

import com.sysatra.core.model.RemoteCredentialDto

data class LoginMethodsUiState(
    val credentials: List<RemoteCredentialDto> = emptyList(),
    val isLoading: Boolean = false,
    val notice: LoginMethodsNotice? = null,
    val isBindingWeChat: Boolean = false,
)
