/*
 * Closed set of singleton notices for the bind-phone flow, so a when over them needs no else
 * branch.
 */
package com.sysatra.feature.profile

sealed class BindPhoneNotice {
    data object RateLimited : BindPhoneNotice()
    data object SendFailed : BindPhoneNotice()
    data object VerifyFailed : BindPhoneNotice()
    data object BindFailed : BindPhoneNotice()
    data object MergeFailed : BindPhoneNotice()
}
