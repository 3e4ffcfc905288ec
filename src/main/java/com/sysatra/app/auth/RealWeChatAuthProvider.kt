/*
 * Provides WeChat login through WeChatApiHolder. It is available only when Config.wechatConfigured
 * is true and the WeChat app is installed.
 */
package com.sysatra.app.auth

import com.sysatra.app.wxapi.WeChatApiHolder
import com.sysatra.core.common.Config
import com.sysatra.feature.auth.wechat.WeChatAuthProvider
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class RealWeChatAuthProvider @Inject constructor() : WeChatAuthProvider {
    override val isAvailable: Boolean
        get() = Config.wechatConfigured && WeChatApiHolder.isWeChatInstalled()

    /**
     * Suspends until the holder's auth request completes, then returns its string result.
     */
    override suspend fun authorize(): String = WeChatApiHolder.requestAuth()
}
