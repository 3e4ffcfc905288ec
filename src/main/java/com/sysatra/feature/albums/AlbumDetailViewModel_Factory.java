/*
 * Builds AlbumDetailViewModel instances for Dagger from 58 dependency providers. The constructor
 * is private, so the static create method is the only way to obtain a factory, and it stores each
 * Provider in a final field. Each call to get() pulls one instance from every provider, in field
 * order, and passes them to newInstance, which calls the view model's constructor with the same
 * positional list. newInstance can also be called directly by code that already holds the
 * instances. The factory caches no view model, so whether dependencies are shared or fresh is
 * decided by the providers given to create.
 */
package com.sysatra.feature.albums;

import androidx.lifecycle.SavedStateHandle;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.datastore.AlbumContributeTargetStore;
import com.sysatra.core.datastore.AlbumDetailSnapshotStore;
import com.sysatra.core.datastore.AlbumLifecycleEventBus;
import com.sysatra.core.datastore.AlbumMembershipLocalStore;
import com.sysatra.core.datastore.AlbumPendingCreateStore;
import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.datastore.ContributorPermissionNoticeStore;
import com.sysatra.core.datastore.InAppMessageStore;
import com.sysatra.core.datastore.MePersonStore;
import com.sysatra.core.datastore.RollingAlbumIdStore;
import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.core.network.NetworkMonitor;
import com.sysatra.core.widgetfeed.WidgetHomePin;
import com.sysatra.feature.common.BillingEntitlementCache;
import com.sysatra.feature.common.MediaStoreAlbumBrowser;
import com.sysatra.feature.common.PhotoLibraryPermissionManager;
import com.sysatra.feature.common.ShareUploadFailureLedger;
import com.sysatra.feature.common.ShareUploadInflightStore;
import com.sysatra.feature.common.ShareVideoGateStore;
import com.sysatra.feature.mosaic.services.MosaicPhotoLoader;
import com.sysatra.feature.shared.AlbumContributorPresentationSync;
import com.sysatra.feature.shared.AlbumShareImageDrain;
import com.sysatra.feature.shared.AlbumSyncService;
import com.sysatra.feature.shared.AlbumVisibilityCoordinator;
import com.sysatra.feature.shared.EventAlbumAutoCollectCoordinator;
import com.sysatra.feature.shared.EventAlbumAutoCollectMemberDefaults;
import com.sysatra.feature.shared.EventAlbumAutoCollectSettingsStore;
import com.sysatra.feature.shared.FamilySharedPersonCatalog;
import com.sysatra.feature.shared.InboxPendingCountStore;
import com.sysatra.feature.shared.OriginalDownloadService;
import com.sysatra.feature.shared.OriginalImageCache;
import com.sysatra.feature.shared.OriginalRequestStore;
import com.sysatra.feature.shared.OriginalSaveConsentCoordinator;
import com.sysatra.feature.shared.PersonTagOutbox;
import com.sysatra.feature.shared.SharedAlbumLocalWipe;
import com.sysatra.feature.shared.SharedAlbumRepository;
import com.sysatra.feature.shared.SharedAlbumUnseenStore;
import com.sysatra.feature.shared.SharedContributionMessageSync;
import com.sysatra.feature.socialpublish.service.ActivePersonaStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

/**
 * These suppressions silence warnings from javac and Android lint for the whole class, including
 * unchecked and raw-type generics, casts, deprecated APIs and the two Kotlin internal-visibility
 * checks. Any such warning raised by the referenced types is therefore hidden here, so a
 * deprecation in one of the dependencies will not show up when this class is compiled.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class AlbumDetailViewModel_Factory implements Factory<AlbumDetailViewModel> {
  // Every provider field is final and set once in the constructor, so a factory's dependency set
  // never changes after create returns. The field order matches the parameter order of the
  // constructor, create, newInstance and the view model's constructor. This first field feeds the
  // first argument to AlbumDetailViewModel.
  private final Provider<OriginalSaveConsentCoordinator> originalSaveConsentCoordinatorProvider;

  // SavedStateHandle is the androidx lifecycle type that carries a view model's saved state. Like
  // every other dependency, its provider is asked again on each get(), so every view model built
  // here receives whatever handle that provider returns at that moment, not one captured when the
  // factory was created.
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  // Both repositories come from different packages, core.network and feature.shared, and are
  // separate parameters. Swapping these two fields in the argument lists would fail to compile,
  // because their declared types differ.
  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<SharedAlbumRepository> sharedAlbumRepositoryProvider;

  private final Provider<SharedAlbumUnseenStore> sharedUnseenStoreProvider;

  private final Provider<AuthTokenStore> authTokenStoreProvider;

  // The database is passed to the view model as a whole SysaTraDatabase, not as individual DAOs.
  // Any narrowing to specific tables therefore happens inside AlbumDetailViewModel, not here.
  private final Provider<SysaTraDatabase> databaseProvider;

  // Types with no import, such as AlbumLifecycleBatchStore, resolve from this class's own package,
  // com.sysatra.feature.albums. Moving this class to another package requires importing each of
  // them explicitly.
  private final Provider<AlbumLifecycleBatchStore> lifecycleBatchStoreProvider;

  private final Provider<AlbumDescriptionBatchStore> albumDescriptionBatchStoreProvider;

  private final Provider<AlbumLifecycleRecommendationService> lifecycleRecommendationServiceProvider;

  private final Provider<SharedContributionMessageSync> contributionMessageSyncProvider;

  private final Provider<AlbumDetailSnapshotStore> detailSnapshotStoreProvider;

  private final Provider<AlbumDetailGridDiskCache> detailGridDiskCacheProvider;

  private final Provider<AlbumPendingCreateStore> pendingCreateStoreProvider;

  private final Provider<AlbumContributeTargetStore> contributeTargetStoreProvider;

  private final Provider<ContributorPermissionNoticeStore> contributorNoticeStoreProvider;

  private final Provider<InAppMessageStore> messageStoreProvider;

  private final Provider<AlbumLifecycleEventBus> eventBusProvider;

  private final Provider<AlbumMembershipLocalStore> membershipStoreProvider;

  private final Provider<SharedAlbumLocalWipe> localWipeProvider;

  private final Provider<AlbumSyncService> albumSyncServiceProvider;

  private final Provider<AlbumShareImageDrain> shareImageDrainProvider;

  private final Provider<AlbumVisibilityCoordinator> visibilityCoordinatorProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  // This type has no import, so it resolves from com.sysatra.feature.albums, the same package as
  // the view model. The same applies to the other unimported types in this list.
  private final Provider<AlbumDetailPersonFilterIndexStore> personFilterIndexStoreProvider;

  private final Provider<FamilySharedPersonCatalog> familySharedPersonCatalogProvider;

  private final Provider<AlbumsDerivedSnapshotStore> derivedSnapshotStoreProvider;

  private final Provider<AlbumDetailSortPreferences> sortPreferencesProvider;

  private final Provider<AlbumExportService> albumExportServiceProvider;

  private final Provider<MediaStoreAlbumBrowser> mediaStoreAlbumBrowserProvider;

  private final Provider<PhotoLibraryPermissionManager> photoLibraryPermissionManagerProvider;

  private final Provider<AlbumLocalMetaStore> localMetaStoreProvider;

  private final Provider<AlbumFirstAutoEnrollService> firstAutoEnrollServiceProvider;

  private final Provider<AIRecommendationRebuildScheduler> aiRecommendationRebuildSchedulerProvider;

  private final Provider<OriginalDownloadService> originalDownloadServiceProvider;

  private final Provider<OriginalImageCache> originalImageCacheProvider;

  private final Provider<OriginalRequestStore> originalRequestStoreProvider;

  private final Provider<PersonTagOutbox> personTagOutboxProvider;

  private final Provider<RollingAlbumIdStore> rollingAlbumIdStoreProvider;

  private final Provider<RollingAlbumEnsureService> rollingAlbumEnsureServiceProvider;

  private final Provider<ShareUploadInflightStore> shareUploadInflightStoreProvider;

  private final Provider<ShareUploadFailureLedger> shareUploadFailureLedgerProvider;

  private final Provider<AlbumContributorPresentationSync> contributorPresentationSyncProvider;

  private final Provider<PresentationGroupMembersCache> presentationGroupMembersCacheProvider;

  private final Provider<BillingEntitlementCache> entitlementCacheProvider;

  private final Provider<AlbumDetailSessionBundleStore> sessionBundleStoreProvider;

  private final Provider<AlbumInviteShareService> albumInviteShareServiceProvider;

  private final Provider<PhotoRecommendationStateStore> recommendationStateStoreProvider;

  // WidgetHomePin is the one dependency drawn from the core.widgetfeed package. Removing it from
  // the view model means deleting it from all six places listed under the constructor comment.
  private final Provider<WidgetHomePin> widgetHomePinProvider;

  private final Provider<EventAlbumAutoCollectSettingsStore> eventAutoCollectSettingsStoreProvider;

  private final Provider<EventAlbumAutoCollectMemberDefaults> eventAutoCollectMemberDefaultsProvider;

  private final Provider<EventAlbumAutoCollectCoordinator> eventAlbumAutoCollectCoordinatorProvider;

  private final Provider<MePersonStore> mePersonStoreProvider;

  private final Provider<InboxPendingCountStore> inboxPendingCountStoreProvider;

  private final Provider<WeChatMiniProgramShareGateway> weChatMiniProgramShareGatewayProvider;

  private final Provider<ActivePersonaStore> activePersonaStoreProvider;

  private final Provider<MosaicPhotoLoader> mosaicPhotoLoaderProvider;

  // This is the last of the 58 provider fields. A new dependency appended after it must also be
  // appended as the last parameter and argument in the constructor, create, get, newInstance and
  // the view model's constructor. The lists stay aligned only if every one of them changes
  // together.
  private final Provider<ShareVideoGateStore> shareVideoGateStoreProvider;

  // The constructor is private, so instances come only from create. No provider is checked for
  // null here, so a null provider passes construction and throws NullPointerException only when
  // get() dereferences it. Callers must therefore supply all 58 providers non-null.
  private AlbumDetailViewModel_Factory(
      Provider<OriginalSaveConsentCoordinator> originalSaveConsentCoordinatorProvider,
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<SysaTraRepository> repositoryProvider,
      Provider<SharedAlbumRepository> sharedAlbumRepositoryProvider,
      Provider<SharedAlbumUnseenStore> sharedUnseenStoreProvider,
      Provider<AuthTokenStore> authTokenStoreProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<AlbumLifecycleBatchStore> lifecycleBatchStoreProvider,
      Provider<AlbumDescriptionBatchStore> albumDescriptionBatchStoreProvider,
      Provider<AlbumLifecycleRecommendationService> lifecycleRecommendationServiceProvider,
      Provider<SharedContributionMessageSync> contributionMessageSyncProvider,
      Provider<AlbumDetailSnapshotStore> detailSnapshotStoreProvider,
      Provider<AlbumDetailGridDiskCache> detailGridDiskCacheProvider,
      Provider<AlbumPendingCreateStore> pendingCreateStoreProvider,
      Provider<AlbumContributeTargetStore> contributeTargetStoreProvider,
      Provider<ContributorPermissionNoticeStore> contributorNoticeStoreProvider,
      Provider<InAppMessageStore> messageStoreProvider,
      Provider<AlbumLifecycleEventBus> eventBusProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<SharedAlbumLocalWipe> localWipeProvider,
      Provider<AlbumSyncService> albumSyncServiceProvider,
      Provider<AlbumShareImageDrain> shareImageDrainProvider,
      Provider<AlbumVisibilityCoordinator> visibilityCoordinatorProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<AlbumDetailPersonFilterIndexStore> personFilterIndexStoreProvider,
      Provider<FamilySharedPersonCatalog> familySharedPersonCatalogProvider,
      Provider<AlbumsDerivedSnapshotStore> derivedSnapshotStoreProvider,
      Provider<AlbumDetailSortPreferences> sortPreferencesProvider,
      Provider<AlbumExportService> albumExportServiceProvider,
      Provider<MediaStoreAlbumBrowser> mediaStoreAlbumBrowserProvider,
      Provider<PhotoLibraryPermissionManager> photoLibraryPermissionManagerProvider,
      Provider<AlbumLocalMetaStore> localMetaStoreProvider,
      Provider<AlbumFirstAutoEnrollService> firstAutoEnrollServiceProvider,
      Provider<AIRecommendationRebuildScheduler> aiRecommendationRebuildSchedulerProvider,
      Provider<OriginalDownloadService> originalDownloadServiceProvider,
      Provider<OriginalImageCache> originalImageCacheProvider,
      Provider<OriginalRequestStore> originalRequestStoreProvider,
      Provider<PersonTagOutbox> personTagOutboxProvider,
      Provider<RollingAlbumIdStore> rollingAlbumIdStoreProvider,
      Provider<RollingAlbumEnsureService> rollingAlbumEnsureServiceProvider,
      Provider<ShareUploadInflightStore> shareUploadInflightStoreProvider,
      Provider<ShareUploadFailureLedger> shareUploadFailureLedgerProvider,
      Provider<AlbumContributorPresentationSync> contributorPresentationSyncProvider,
      Provider<PresentationGroupMembersCache> presentationGroupMembersCacheProvider,
      Provider<BillingEntitlementCache> entitlementCacheProvider,
      Provider<AlbumDetailSessionBundleStore> sessionBundleStoreProvider,
      Provider<AlbumInviteShareService> albumInviteShareServiceProvider,
      Provider<PhotoRecommendationStateStore> recommendationStateStoreProvider,
      Provider<WidgetHomePin> widgetHomePinProvider,
      Provider<EventAlbumAutoCollectSettingsStore> eventAutoCollectSettingsStoreProvider,
      Provider<EventAlbumAutoCollectMemberDefaults> eventAutoCollectMemberDefaultsProvider,
      Provider<EventAlbumAutoCollectCoordinator> eventAlbumAutoCollectCoordinatorProvider,
      Provider<MePersonStore> mePersonStoreProvider,
      Provider<InboxPendingCountStore> inboxPendingCountStoreProvider,
      Provider<WeChatMiniProgramShareGateway> weChatMiniProgramShareGatewayProvider,
      Provider<ActivePersonaStore> activePersonaStoreProvider,
      Provider<MosaicPhotoLoader> mosaicPhotoLoaderProvider,
      Provider<ShareVideoGateStore> shareVideoGateStoreProvider) {
    // The assignments copy each parameter into the field of the same name, in declaration order.
    // For example, the second parameter goes to savedStateHandleProvider, which get() then reads
    // second. Nothing here calls get() on any provider, so building the factory creates no
    // dependency and does no work beyond storing references.
    this.originalSaveConsentCoordinatorProvider = originalSaveConsentCoordinatorProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.repositoryProvider = repositoryProvider;
    this.sharedAlbumRepositoryProvider = sharedAlbumRepositoryProvider;
    this.sharedUnseenStoreProvider = sharedUnseenStoreProvider;
    this.authTokenStoreProvider = authTokenStoreProvider;
    this.databaseProvider = databaseProvider;
    this.lifecycleBatchStoreProvider = lifecycleBatchStoreProvider;
    this.albumDescriptionBatchStoreProvider = albumDescriptionBatchStoreProvider;
    this.lifecycleRecommendationServiceProvider = lifecycleRecommendationServiceProvider;
    this.contributionMessageSyncProvider = contributionMessageSyncProvider;
    this.detailSnapshotStoreProvider = detailSnapshotStoreProvider;
    this.detailGridDiskCacheProvider = detailGridDiskCacheProvider;
    this.pendingCreateStoreProvider = pendingCreateStoreProvider;
    this.contributeTargetStoreProvider = contributeTargetStoreProvider;
    this.contributorNoticeStoreProvider = contributorNoticeStoreProvider;
    this.messageStoreProvider = messageStoreProvider;
    this.eventBusProvider = eventBusProvider;
    this.membershipStoreProvider = membershipStoreProvider;
    this.localWipeProvider = localWipeProvider;
    this.albumSyncServiceProvider = albumSyncServiceProvider;
    this.shareImageDrainProvider = shareImageDrainProvider;
    this.visibilityCoordinatorProvider = visibilityCoordinatorProvider;
    this.networkMonitorProvider = networkMonitorProvider;
    this.personFilterIndexStoreProvider = personFilterIndexStoreProvider;
    this.familySharedPersonCatalogProvider = familySharedPersonCatalogProvider;
    this.derivedSnapshotStoreProvider = derivedSnapshotStoreProvider;
    this.sortPreferencesProvider = sortPreferencesProvider;
    this.albumExportServiceProvider = albumExportServiceProvider;
    this.mediaStoreAlbumBrowserProvider = mediaStoreAlbumBrowserProvider;
    this.photoLibraryPermissionManagerProvider = photoLibraryPermissionManagerProvider;
    this.localMetaStoreProvider = localMetaStoreProvider;
    this.firstAutoEnrollServiceProvider = firstAutoEnrollServiceProvider;
    this.aiRecommendationRebuildSchedulerProvider = aiRecommendationRebuildSchedulerProvider;
    this.originalDownloadServiceProvider = originalDownloadServiceProvider;
    this.originalImageCacheProvider = originalImageCacheProvider;
    this.originalRequestStoreProvider = originalRequestStoreProvider;
    this.personTagOutboxProvider = personTagOutboxProvider;
    this.rollingAlbumIdStoreProvider = rollingAlbumIdStoreProvider;
    this.rollingAlbumEnsureServiceProvider = rollingAlbumEnsureServiceProvider;
    this.shareUploadInflightStoreProvider = shareUploadInflightStoreProvider;
    this.shareUploadFailureLedgerProvider = shareUploadFailureLedgerProvider;
    this.contributorPresentationSyncProvider = contributorPresentationSyncProvider;
    this.presentationGroupMembersCacheProvider = presentationGroupMembersCacheProvider;
    this.entitlementCacheProvider = entitlementCacheProvider;
    this.sessionBundleStoreProvider = sessionBundleStoreProvider;
    this.albumInviteShareServiceProvider = albumInviteShareServiceProvider;
    this.recommendationStateStoreProvider = recommendationStateStoreProvider;
    this.widgetHomePinProvider = widgetHomePinProvider;
    this.eventAutoCollectSettingsStoreProvider = eventAutoCollectSettingsStoreProvider;
    this.eventAutoCollectMemberDefaultsProvider = eventAutoCollectMemberDefaultsProvider;
    this.eventAlbumAutoCollectCoordinatorProvider = eventAlbumAutoCollectCoordinatorProvider;
    this.mePersonStoreProvider = mePersonStoreProvider;
    this.inboxPendingCountStoreProvider = inboxPendingCountStoreProvider;
    this.weChatMiniProgramShareGatewayProvider = weChatMiniProgramShareGatewayProvider;
    this.activePersonaStoreProvider = activePersonaStoreProvider;
    this.mosaicPhotoLoaderProvider = mosaicPhotoLoaderProvider;
    // This is the final assignment. After it every field is set, and because the fields are final,
    // the Java memory model publishes them safely to any thread that later calls get().
    this.shareVideoGateStoreProvider = shareVideoGateStoreProvider;
  }

  // get() is the Factory contract Dagger uses whenever an AlbumDetailViewModel is requested
  // through this binding. It builds a new view model on every call, because neither this method
  // nor newInstance keeps the result. Two calls give two distinct view models, even if some of
  // their dependencies are shared.
  @Override
  public AlbumDetailViewModel get() {
    // Java evaluates method arguments left to right, so the providers run in field order.
    // originalSaveConsentCoordinatorProvider.get() runs first, savedStateHandleProvider.get()
    // second, and so on up to shareVideoGateStoreProvider.get() as the 58th. If any provider
    // throws, the providers after it are never called, no view model is constructed, and the
    // exception propagates to the caller of get(). Some dependencies may already have been
    // obtained by then, with no cleanup. A provider that depends on side effects of an earlier one
    // relies on this exact order.
    return newInstance(originalSaveConsentCoordinatorProvider.get(), savedStateHandleProvider.get(), repositoryProvider.get(), sharedAlbumRepositoryProvider.get(), sharedUnseenStoreProvider.get(), authTokenStoreProvider.get(), databaseProvider.get(), lifecycleBatchStoreProvider.get(), albumDescriptionBatchStoreProvider.get(), lifecycleRecommendationServiceProvider.get(), contributionMessageSyncProvider.get(), detailSnapshotStoreProvider.get(), detailGridDiskCacheProvider.get(), pendingCreateStoreProvider.get(), contributeTargetStoreProvider.get(), contributorNoticeStoreProvider.get(), messageStoreProvider.get(), eventBusProvider.get(), membershipStoreProvider.get(), localWipeProvider.get(), albumSyncServiceProvider.get(), shareImageDrainProvider.get(), visibilityCoordinatorProvider.get(), networkMonitorProvider.get(), personFilterIndexStoreProvider.get(), familySharedPersonCatalogProvider.get(), derivedSnapshotStoreProvider.get(), sortPreferencesProvider.get(), albumExportServiceProvider.get(), mediaStoreAlbumBrowserProvider.get(), photoLibraryPermissionManagerProvider.get(), localMetaStoreProvider.get(), firstAutoEnrollServiceProvider.get(), aiRecommendationRebuildSchedulerProvider.get(), originalDownloadServiceProvider.get(), originalImageCacheProvider.get(), originalRequestStoreProvider.get(), personTagOutboxProvider.get(), rollingAlbumIdStoreProvider.get(), rollingAlbumEnsureServiceProvider.get(), shareUploadInflightStoreProvider.get(), shareUploadFailureLedgerProvider.get(), contributorPresentationSyncProvider.get(), presentationGroupMembersCacheProvider.get(), entitlementCacheProvider.get(), sessionBundleStoreProvider.get(), albumInviteShareServiceProvider.get(), recommendationStateStoreProvider.get(), widgetHomePinProvider.get(), eventAutoCollectSettingsStoreProvider.get(), eventAutoCollectMemberDefaultsProvider.get(), eventAlbumAutoCollectCoordinatorProvider.get(), mePersonStoreProvider.get(), inboxPendingCountStoreProvider.get(), weChatMiniProgramShareGatewayProvider.get(), activePersonaStoreProvider.get(), mosaicPhotoLoaderProvider.get(), shareVideoGateStoreProvider.get());
  }

  // create is the public entry point that wraps 58 providers in a factory. It forwards them
  // untouched to the private constructor, so its parameter list must stay in the same order as the
  // constructor's. A mismatched position between two parameters of different types fails to
  // compile. Two parameters whose types were assignable to each other could be swapped silently,
  // however, so the positional order is the rule to keep when editing.
  public static AlbumDetailViewModel_Factory create(
      Provider<OriginalSaveConsentCoordinator> originalSaveConsentCoordinatorProvider,
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<SysaTraRepository> repositoryProvider,
      Provider<SharedAlbumRepository> sharedAlbumRepositoryProvider,
      Provider<SharedAlbumUnseenStore> sharedUnseenStoreProvider,
      Provider<AuthTokenStore> authTokenStoreProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<AlbumLifecycleBatchStore> lifecycleBatchStoreProvider,
      Provider<AlbumDescriptionBatchStore> albumDescriptionBatchStoreProvider,
      Provider<AlbumLifecycleRecommendationService> lifecycleRecommendationServiceProvider,
      Provider<SharedContributionMessageSync> contributionMessageSyncProvider,
      Provider<AlbumDetailSnapshotStore> detailSnapshotStoreProvider,
      Provider<AlbumDetailGridDiskCache> detailGridDiskCacheProvider,
      Provider<AlbumPendingCreateStore> pendingCreateStoreProvider,
      Provider<AlbumContributeTargetStore> contributeTargetStoreProvider,
      Provider<ContributorPermissionNoticeStore> contributorNoticeStoreProvider,
      Provider<InAppMessageStore> messageStoreProvider,
      Provider<AlbumLifecycleEventBus> eventBusProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<SharedAlbumLocalWipe> localWipeProvider,
      Provider<AlbumSyncService> albumSyncServiceProvider,
      Provider<AlbumShareImageDrain> shareImageDrainProvider,
      Provider<AlbumVisibilityCoordinator> visibilityCoordinatorProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<AlbumDetailPersonFilterIndexStore> personFilterIndexStoreProvider,
      Provider<FamilySharedPersonCatalog> familySharedPersonCatalogProvider,
      Provider<AlbumsDerivedSnapshotStore> derivedSnapshotStoreProvider,
      Provider<AlbumDetailSortPreferences> sortPreferencesProvider,
      Provider<AlbumExportService> albumExportServiceProvider,
      Provider<MediaStoreAlbumBrowser> mediaStoreAlbumBrowserProvider,
      Provider<PhotoLibraryPermissionManager> photoLibraryPermissionManagerProvider,
      Provider<AlbumLocalMetaStore> localMetaStoreProvider,
      Provider<AlbumFirstAutoEnrollService> firstAutoEnrollServiceProvider,
      Provider<AIRecommendationRebuildScheduler> aiRecommendationRebuildSchedulerProvider,
      Provider<OriginalDownloadService> originalDownloadServiceProvider,
      Provider<OriginalImageCache> originalImageCacheProvider,
      Provider<OriginalRequestStore> originalRequestStoreProvider,
      Provider<PersonTagOutbox> personTagOutboxProvider,
      Provider<RollingAlbumIdStore> rollingAlbumIdStoreProvider,
      Provider<RollingAlbumEnsureService> rollingAlbumEnsureServiceProvider,
      Provider<ShareUploadInflightStore> shareUploadInflightStoreProvider,
      Provider<ShareUploadFailureLedger> shareUploadFailureLedgerProvider,
      Provider<AlbumContributorPresentationSync> contributorPresentationSyncProvider,
      Provider<PresentationGroupMembersCache> presentationGroupMembersCacheProvider,
      Provider<BillingEntitlementCache> entitlementCacheProvider,
      Provider<AlbumDetailSessionBundleStore> sessionBundleStoreProvider,
      Provider<AlbumInviteShareService> albumInviteShareServiceProvider,
      Provider<PhotoRecommendationStateStore> recommendationStateStoreProvider,
      Provider<WidgetHomePin> widgetHomePinProvider,
      Provider<EventAlbumAutoCollectSettingsStore> eventAutoCollectSettingsStoreProvider,
      Provider<EventAlbumAutoCollectMemberDefaults> eventAutoCollectMemberDefaultsProvider,
      Provider<EventAlbumAutoCollectCoordinator> eventAlbumAutoCollectCoordinatorProvider,
      Provider<MePersonStore> mePersonStoreProvider,
      Provider<InboxPendingCountStore> inboxPendingCountStoreProvider,
      Provider<WeChatMiniProgramShareGateway> weChatMiniProgramShareGatewayProvider,
      Provider<ActivePersonaStore> activePersonaStoreProvider,
      Provider<MosaicPhotoLoader> mosaicPhotoLoaderProvider,
      Provider<ShareVideoGateStore> shareVideoGateStoreProvider) {
    // This is a straight positional forward to the constructor with no checks, copying or
    // defaults. A null provider reaches the field as is and fails only later, inside get().
    return new AlbumDetailViewModel_Factory(originalSaveConsentCoordinatorProvider, savedStateHandleProvider, repositoryProvider, sharedAlbumRepositoryProvider, sharedUnseenStoreProvider, authTokenStoreProvider, databaseProvider, lifecycleBatchStoreProvider, albumDescriptionBatchStoreProvider, lifecycleRecommendationServiceProvider, contributionMessageSyncProvider, detailSnapshotStoreProvider, detailGridDiskCacheProvider, pendingCreateStoreProvider, contributeTargetStoreProvider, contributorNoticeStoreProvider, messageStoreProvider, eventBusProvider, membershipStoreProvider, localWipeProvider, albumSyncServiceProvider, shareImageDrainProvider, visibilityCoordinatorProvider, networkMonitorProvider, personFilterIndexStoreProvider, familySharedPersonCatalogProvider, derivedSnapshotStoreProvider, sortPreferencesProvider, albumExportServiceProvider, mediaStoreAlbumBrowserProvider, photoLibraryPermissionManagerProvider, localMetaStoreProvider, firstAutoEnrollServiceProvider, aiRecommendationRebuildSchedulerProvider, originalDownloadServiceProvider, originalImageCacheProvider, originalRequestStoreProvider, personTagOutboxProvider, rollingAlbumIdStoreProvider, rollingAlbumEnsureServiceProvider, shareUploadInflightStoreProvider, shareUploadFailureLedgerProvider, contributorPresentationSyncProvider, presentationGroupMembersCacheProvider, entitlementCacheProvider, sessionBundleStoreProvider, albumInviteShareServiceProvider, recommendationStateStoreProvider, widgetHomePinProvider, eventAutoCollectSettingsStoreProvider, eventAutoCollectMemberDefaultsProvider, eventAlbumAutoCollectCoordinatorProvider, mePersonStoreProvider, inboxPendingCountStoreProvider, weChatMiniProgramShareGatewayProvider, activePersonaStoreProvider, mosaicPhotoLoaderProvider, shareVideoGateStoreProvider);
  }

  // newInstance takes already-resolved dependencies rather than providers. Code outside Dagger,
  // such as a test or a hand-written provider, can therefore build a view model directly without
  // wrapping each value. Its parameter order must match both the call in get() and
  // AlbumDetailViewModel's constructor. If a dependency is added at position k, it must become the
  // k-th parameter here, the k-th provider read in get(), and the k-th argument in the constructor
  // call below.
  public static AlbumDetailViewModel newInstance(
      OriginalSaveConsentCoordinator originalSaveConsentCoordinator,
      SavedStateHandle savedStateHandle, SysaTraRepository repository,
      SharedAlbumRepository sharedAlbumRepository, SharedAlbumUnseenStore sharedUnseenStore,
      AuthTokenStore authTokenStore, SysaTraDatabase database,
      AlbumLifecycleBatchStore lifecycleBatchStore,
      AlbumDescriptionBatchStore albumDescriptionBatchStore,
      AlbumLifecycleRecommendationService lifecycleRecommendationService,
      SharedContributionMessageSync contributionMessageSync,
      AlbumDetailSnapshotStore detailSnapshotStore, AlbumDetailGridDiskCache detailGridDiskCache,
      AlbumPendingCreateStore pendingCreateStore,
      AlbumContributeTargetStore contributeTargetStore,
      ContributorPermissionNoticeStore contributorNoticeStore, InAppMessageStore messageStore,
      AlbumLifecycleEventBus eventBus, AlbumMembershipLocalStore membershipStore,
      SharedAlbumLocalWipe localWipe, AlbumSyncService albumSyncService,
      AlbumShareImageDrain shareImageDrain, AlbumVisibilityCoordinator visibilityCoordinator,
      NetworkMonitor networkMonitor, AlbumDetailPersonFilterIndexStore personFilterIndexStore,
      FamilySharedPersonCatalog familySharedPersonCatalog,
      AlbumsDerivedSnapshotStore derivedSnapshotStore, AlbumDetailSortPreferences sortPreferences,
      AlbumExportService albumExportService, MediaStoreAlbumBrowser mediaStoreAlbumBrowser,
      PhotoLibraryPermissionManager photoLibraryPermissionManager,
      AlbumLocalMetaStore localMetaStore, AlbumFirstAutoEnrollService firstAutoEnrollService,
      AIRecommendationRebuildScheduler aiRecommendationRebuildScheduler,
      OriginalDownloadService originalDownloadService, OriginalImageCache originalImageCache,
      OriginalRequestStore originalRequestStore, PersonTagOutbox personTagOutbox,
      RollingAlbumIdStore rollingAlbumIdStore, RollingAlbumEnsureService rollingAlbumEnsureService,
      ShareUploadInflightStore shareUploadInflightStore,
      ShareUploadFailureLedger shareUploadFailureLedger,
      AlbumContributorPresentationSync contributorPresentationSync,
      PresentationGroupMembersCache presentationGroupMembersCache,
      BillingEntitlementCache entitlementCache, AlbumDetailSessionBundleStore sessionBundleStore,
      AlbumInviteShareService albumInviteShareService,
      PhotoRecommendationStateStore recommendationStateStore, WidgetHomePin widgetHomePin,
      EventAlbumAutoCollectSettingsStore eventAutoCollectSettingsStore,
      EventAlbumAutoCollectMemberDefaults eventAutoCollectMemberDefaults,
      EventAlbumAutoCollectCoordinator eventAlbumAutoCollectCoordinator,
      MePersonStore mePersonStore, InboxPendingCountStore inboxPendingCountStore,
      WeChatMiniProgramShareGateway weChatMiniProgramShareGateway,
      ActivePersonaStore activePersonaStore, MosaicPhotoLoader mosaicPhotoLoader,
      ShareVideoGateStore shareVideoGateStore) {
    // The view model's constructor receives exactly the 58 values, in the order listed. No value
    // is validated or adapted on the way, so any null or state checks on these arguments happen
    // inside AlbumDetailViewModel. Because this is the only place the constructor is called from
    // this class, a change to that constructor's signature breaks compilation here first, which
    // marks every list above that needs updating.
    return new AlbumDetailViewModel(originalSaveConsentCoordinator, savedStateHandle, repository, sharedAlbumRepository, sharedUnseenStore, authTokenStore, database, lifecycleBatchStore, albumDescriptionBatchStore, lifecycleRecommendationService, contributionMessageSync, detailSnapshotStore, detailGridDiskCache, pendingCreateStore, contributeTargetStore, contributorNoticeStore, messageStore, eventBus, membershipStore, localWipe, albumSyncService, shareImageDrain, visibilityCoordinator, networkMonitor, personFilterIndexStore, familySharedPersonCatalog, derivedSnapshotStore, sortPreferences, albumExportService, mediaStoreAlbumBrowser, photoLibraryPermissionManager, localMetaStore, firstAutoEnrollService, aiRecommendationRebuildScheduler, originalDownloadService, originalImageCache, originalRequestStore, personTagOutbox, rollingAlbumIdStore, rollingAlbumEnsureService, shareUploadInflightStore, shareUploadFailureLedger, contributorPresentationSync, presentationGroupMembersCache, entitlementCache, sessionBundleStore, albumInviteShareService, recommendationStateStore, widgetHomePin, eventAutoCollectSettingsStore, eventAutoCollectMemberDefaults, eventAlbumAutoCollectCoordinator, mePersonStore, inboxPendingCountStore, weChatMiniProgramShareGateway, activePersonaStore, mosaicPhotoLoader, shareVideoGateStore);
  }
}
