/*
 * Picks once, when the graph first needs it, which WeChatAuthProvider the app uses, based on
 * Config.wechatConfigured.
 */
package com.sysatra.app.di

import com.sysatra.app.auth.RealWeChatAuthProvider
import com.sysatra.core.common.Config
import com.sysatra.feature.auth.wechat.PlaceholderWeChatAuthProvider
import com.sysatra.feature.auth.wechat.WeChatAuthProvider
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object AuthProvidesModule {
    @Provides
    @Singleton
    fun provideWeChatAuthProvider(
        real: RealWeChatAuthProvider,
        placeholder: PlaceholderWeChatAuthProvider,
    ): WeChatAuthProvider =
        if (Config.wechatConfigured) real else placeholder
}
