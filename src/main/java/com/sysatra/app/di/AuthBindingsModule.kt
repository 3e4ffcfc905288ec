/*
 * Tells Hilt to satisfy DeviceIdProvider with DeviceIdProviderImpl, with one shared instance for
 * the app component.
 */
package com.sysatra.app.di

import com.sysatra.core.common.DeviceIdProvider
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
abstract class AuthBindingsModule {
    @Binds
    @Singleton
    abstract fun bindDeviceIdProvider(impl: DeviceIdProviderImpl): DeviceIdProvider
}
