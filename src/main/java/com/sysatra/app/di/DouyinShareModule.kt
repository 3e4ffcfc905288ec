/*
 * Binds the socialpublish DouyinShareGateway interface to DouyinShareGatewayImpl as one app-wide
 * instance. Delivery code depends only on the interface.
 */
package com.sysatra.app.di

import com.sysatra.app.douyin.DouyinShareGatewayImpl
import com.sysatra.feature.socialpublish.delivery.DouyinShareGateway
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
abstract class DouyinShareModule {
    @Binds
    @Singleton
    abstract fun bindDouyinShareGateway(impl: DouyinShareGatewayImpl): DouyinShareGateway
}
