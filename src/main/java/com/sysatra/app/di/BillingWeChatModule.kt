/*
 * Maps three feature interfaces to implementations in the app module: WeChat payment, mini-program
 * sharing and wishlist sharing. Feature code depends only on the interfaces.
 */
package com.sysatra.app.di

import com.sysatra.app.payment.RealWeChatPayGateway
import com.sysatra.app.wxapi.RealWeChatMiniProgramShareGateway
import com.sysatra.app.wxapi.RealWishlistWeChatSharer
import com.sysatra.feature.albums.WeChatMiniProgramShareGateway
import com.sysatra.feature.billing.WeChatPayGateway
import com.sysatra.feature.wishlist.WishlistWeChatSharer
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
abstract class BillingWeChatModule {
    @Binds
    @Singleton
    abstract fun bindWeChatPayGateway(impl: RealWeChatPayGateway): WeChatPayGateway

    @Binds
    @Singleton
    abstract fun bindWeChatMiniProgramShareGateway(
        impl: RealWeChatMiniProgramShareGateway,
    ): WeChatMiniProgramShareGateway

    @Binds
    @Singleton
    abstract fun bindWishlistWeChatSharer(impl: RealWishlistWeChatSharer): WishlistWeChatSharer
}
