/*
 * Notices for the login methods screen; the WeChat case carries its auth error.
 */
package com.sysatra.feature.profile

import com.sysatra.feature.auth.AuthUiError

sealed class LoginMethodsNotice {
    data object LoadFailed : LoginMethodsNotice()
    data object UnbindFailed : LoginMethodsNotice()
    data class WeChat(val error: AuthUiError) : LoginMethodsNotice()
}
