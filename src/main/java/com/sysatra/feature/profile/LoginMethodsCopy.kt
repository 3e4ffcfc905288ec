/*
 * Maps login provider identifiers to Android string resources used as display titles.
 */
package com.sysatra.feature.profile

/** Presentation copy for login provider identifiers. */
object LoginMethodsCopy {
    /**
     * Unlisted providers yield null, so callers must handle unknown identifiers.
     */
    fun providerTitleRes(provider: String): Int? = when (provider) {
        "phone" -> R.string.login_methods_provider_phone
        "wechat" -> R.string.login_methods_provider_wechat
        "douyin" -> R.string.login_methods_provider_douyin
        else -> null
    }

    /**
     * Any provider other than phone, including douyin, gets the WeChat add title.
     */
    fun addTitleRes(provider: String): Int = when (provider) {
        "phone" -> R.string.login_methods_add_phone
        else -> R.string.login_methods_add_wechat
    }
}
