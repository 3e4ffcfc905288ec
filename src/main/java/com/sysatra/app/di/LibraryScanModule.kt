/*
 * Binds three feature gateway interfaces, for face rescans, scan reminders and scan scheduling, to
 * classes in app indexing. Each binding is an app-wide singleton.
 */
package com.sysatra.app.di

import com.sysatra.app.indexing.FaceRescanGatewayImpl
import com.sysatra.app.indexing.LibraryScanReminderScheduler
import com.sysatra.app.indexing.LibraryScanSchedulerGatewayImpl
import com.sysatra.feature.common.LibraryScanReminderGateway
import com.sysatra.feature.common.LibraryScanSchedulerGateway
import com.sysatra.feature.timeline.FaceRescanGateway
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
abstract class LibraryScanModule {
    @Binds
    @Singleton
    abstract fun bindFaceRescanGateway(impl: FaceRescanGatewayImpl): FaceRescanGateway

    /**
     * The same class is also fetched directly through AppEntryPoint. This binding exposes it to
     * feature code under the gateway interface.
     */
    @Binds
    @Singleton
    abstract fun bindLibraryScanReminderGateway(
        impl: LibraryScanReminderScheduler,
    ): LibraryScanReminderGateway

    /**
     * AppEntryPoint's libraryScanSchedulerGateway() resolves through this binding.
     */
    @Binds
    @Singleton
    abstract fun bindLibraryScanSchedulerGateway(
        impl: LibraryScanSchedulerGatewayImpl,
    ): LibraryScanSchedulerGateway
}
