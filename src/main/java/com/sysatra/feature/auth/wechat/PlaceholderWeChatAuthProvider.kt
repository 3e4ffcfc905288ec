package com.sysatra.feature.auth.wechat

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.delay

@Singleton
class PlaceholderWeChatAuthProvider @Inject constructor() : WeChatAuthProvider {
    override val isAvailable: Boolean
        get() = false

    // Stand-in provider: returns a fixed mock code after a short delay.
    override suspend fun authorize(): String {
        delay(300)
        return "mock-wechat-oauth-code"
    }
}
