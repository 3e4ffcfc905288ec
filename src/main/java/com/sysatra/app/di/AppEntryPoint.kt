/*
 * Lets code that Hilt cannot inject through a constructor pull objects from the singleton
 * component. Callers get this interface from the application with EntryPointAccessors and call
 * only the getters they need. Each method returns whatever the graph binds for its return type.
 * Whether repeated calls give the same instance depends on how that type's binding is scoped, not
 * on this interface.
 */
package com.sysatra.app.di

import com.sysatra.app.indexing.LibraryIndexScheduler
import com.sysatra.app.indexing.LibraryScanReminderScheduler
import com.sysatra.app.indexing.UnconfirmedAssetBackfillCoordinator
import com.sysatra.app.navigation.PendingAlbumDeepLinkStore
import com.sysatra.app.navigation.PendingLibraryScanNavigationStore
import com.sysatra.app.share.ShareOutboxConsumer
import com.sysatra.app.sync.PersonTagDrainScheduler
import com.sysatra.app.sync.SceneTopologyDrainScheduler
import com.sysatra.core.datastore.OnboardingStore
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.core.network.NetworkMonitor
import com.sysatra.feature.auth.WeChatLoginCoordinator
import com.sysatra.feature.common.LibraryAnalysisPreferences
import com.sysatra.feature.common.LibraryScanProgressStore
import com.sysatra.feature.common.LibraryScanReminderPreference
import com.sysatra.feature.common.LibraryScanSchedulerGateway
import com.sysatra.feature.common.PhotoLibraryPermissionManager
import com.sysatra.feature.common.PlaceCoverageStore
import com.sysatra.feature.print.PrintOrderReconciliationService
import com.sysatra.feature.profile.invite.FamilyInviteShareService
import com.sysatra.feature.shared.AlbumSyncScheduler
import com.sysatra.feature.shared.AlbumSyncService
import com.sysatra.feature.shared.EventAlbumAutoCollectCoordinator
import com.sysatra.feature.shared.OriginalUploadService
import com.sysatra.feature.socialpublish.service.CaptionPublishHistoryResumeBuilder
import com.sysatra.feature.socialpublish.service.CurrentSocialDraftStore
import com.sysatra.feature.socialpublish.service.LongformHistoryResumeBuilder
import com.sysatra.feature.socialpublish.service.PublishTabCoordinator
import com.sysatra.feature.socialpublish.service.SocialDraftPublishTabLauncher
import com.sysatra.feature.timeline.TimelineRepository
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * Hilt generates the implementation of this interface on SingletonComponent. Every return type
 * below must be bound there, or the build fails.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface AppEntryPoint {
    fun repository(): SysaTraRepository

    fun networkMonitor(): NetworkMonitor

    fun photoLibraryPermissionManager(): PhotoLibraryPermissionManager

    fun libraryScanProgressStore(): LibraryScanProgressStore

    fun placeCoverageStore(): PlaceCoverageStore

    fun onboardingStore(): OnboardingStore

    fun timelineRepository(): TimelineRepository

    fun familyInviteShareService(): FamilyInviteShareService

    fun pendingAlbumDeepLinkStore(): PendingAlbumDeepLinkStore

    fun pendingLibraryScanNavigationStore(): PendingLibraryScanNavigationStore

    fun libraryIndexScheduler(): LibraryIndexScheduler

    fun libraryScanReminderPreference(): LibraryScanReminderPreference

    fun libraryScanReminderScheduler(): LibraryScanReminderScheduler

    /**
     * Returns the interface type. LibraryScanModule resolves it to
     * LibraryScanSchedulerGatewayImpl.
     */
    fun libraryScanSchedulerGateway(): LibraryScanSchedulerGateway

    fun libraryAnalysisPreferences(): LibraryAnalysisPreferences

    /**
     * Like the other getters, this only hands out the bound object. Any work the object does
     * starts when the caller invokes it, not when it is fetched.
     */
    fun originalUploadService(): OriginalUploadService

    fun printOrderReconciliationService(): PrintOrderReconciliationService

    fun albumSyncService(): AlbumSyncService

    fun albumSyncScheduler(): AlbumSyncScheduler

    fun eventAlbumAutoCollectCoordinator(): EventAlbumAutoCollectCoordinator

    /**
     * The WeChat login coordinator comes from a feature module. The WeChatAuthProvider choice it
     * may rely on is made in AuthProvidesModule.
     */
    fun weChatLoginCoordinator(): WeChatLoginCoordinator

    fun shareOutboxConsumer(): ShareOutboxConsumer

    fun sceneTopologyDrainScheduler(): SceneTopologyDrainScheduler

    fun personTagDrainScheduler(): PersonTagDrainScheduler

    fun publishTabCoordinator(): PublishTabCoordinator

    fun socialDraftPublishTabLauncher(): SocialDraftPublishTabLauncher

    fun currentSocialDraftStore(): CurrentSocialDraftStore

    fun captionPublishHistoryResumeBuilder(): CaptionPublishHistoryResumeBuilder

    fun longformHistoryResumeBuilder(): LongformHistoryResumeBuilder

    fun unconfirmedAssetBackfillCoordinator(): UnconfirmedAssetBackfillCoordinator

    /**
     * Written as a fully qualified type instead of an import. Hilt resolves it the same way as the
     * other getters.
     */
    fun turboScanController(): com.sysatra.app.indexing.TurboScanController
}
