/*
 * Toast message, given as a resource id or as literal text.
 */
package com.sysatra.feature.profile

sealed class OriginalUploadsPrivacyToast {
    data class Res(
        val id: Int,
    ) : OriginalUploadsPrivacyToast()

    data class Text(
        val value: String,
    ) : OriginalUploadsPrivacyToast()
}
