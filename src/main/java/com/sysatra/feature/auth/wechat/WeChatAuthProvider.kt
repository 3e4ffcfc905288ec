package com.sysatra.feature.auth.wechat

/**
 * WeChat OAuth abstraction.
 */
interface WeChatAuthProvider {
    /**
     * Meant to be checked before authorize; the interface itself does not enforce it.
     */
    val isAvailable: Boolean

    /**
     * Launches WeChat authorization and returns the OAuth `code`.
     */
    suspend fun authorize(): String
}
