/*
 * Builds AlbumVisibilityCoordinator objects. The factory keeps a provider for each of the twelve
 * constructor dependencies. get() resolves eleven of them immediately, wraps the person-tag outbox
 * provider in a memoising Lazy, and passes all twelve to newInstance, which calls the constructor.
 * One of the resolved values is an AlbumSyncService, so building a coordinator goes through
 * whatever provider supplies that service and, with it, all of its own eagerly resolved
 * dependencies. The constructor is private, so create() is the way to obtain the factory.
 */
package com.sysatra.feature.shared;

import com.sysatra.core.datastore.AlbumMembershipLocalStore;
import com.sysatra.core.network.NetworkMonitor;
import com.sysatra.feature.common.ForegroundWorkCoordinator;
import com.sysatra.feature.common.ShareUploadProgressReporter;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AlbumVisibilityCoordinator_Factory implements Factory<AlbumVisibilityCoordinator> {
  /**
   * Each provider is stored once and is read on every get(). None of them is called before get()
   * runs.
   */
  private final Provider<AlbumMembershipLocalStore> membershipStoreProvider;

  /**
   * Resolved eagerly on each get(). Any cost of building or looking up the sync service is paid
   * when the coordinator is created, not when it first syncs.
   */
  private final Provider<AlbumSyncService> albumSyncServiceProvider;

  private final Provider<AlbumShareImageDrain> shareImageDrainProvider;

  private final Provider<AlbumShareVideoDrain> shareVideoDrainProvider;

  private final Provider<AlbumLiveMotionDrain> liveMotionDrainProvider;

  private final Provider<ForegroundWorkCoordinator> foregroundWorkCoordinatorProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  private final Provider<FamilyShareNotifier> familyShareNotifierProvider;

  private final Provider<GroupShareNotifier> groupShareNotifierProvider;

  private final Provider<AlbumPinnedCoverPublishService> pinnedCoverPublishProvider;

  private final Provider<ShareUploadProgressReporter> shareUploadProgressReporterProvider;

  /**
   * This is the only deferred dependency. get() wraps it in DoubleCheck.lazy, so the outbox is
   * obtained on the coordinator's first Lazy.get() and the same object is reused after that.
   */
  private final Provider<PersonTagOutbox> personTagOutboxProvider;

  private AlbumVisibilityCoordinator_Factory(
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AlbumSyncService> albumSyncServiceProvider,
      Provider<AlbumShareImageDrain> shareImageDrainProvider,
      Provider<AlbumShareVideoDrain> shareVideoDrainProvider,
      Provider<AlbumLiveMotionDrain> liveMotionDrainProvider,
      Provider<ForegroundWorkCoordinator> foregroundWorkCoordinatorProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<FamilyShareNotifier> familyShareNotifierProvider,
      Provider<GroupShareNotifier> groupShareNotifierProvider,
      Provider<AlbumPinnedCoverPublishService> pinnedCoverPublishProvider,
      Provider<ShareUploadProgressReporter> shareUploadProgressReporterProvider,
      Provider<PersonTagOutbox> personTagOutboxProvider) {
    // Only stores the providers. No dependency is created while the factory is built.
    this.membershipStoreProvider = membershipStoreProvider;
    this.albumSyncServiceProvider = albumSyncServiceProvider;
    this.shareImageDrainProvider = shareImageDrainProvider;
    this.shareVideoDrainProvider = shareVideoDrainProvider;
    this.liveMotionDrainProvider = liveMotionDrainProvider;
    this.foregroundWorkCoordinatorProvider = foregroundWorkCoordinatorProvider;
    this.networkMonitorProvider = networkMonitorProvider;
    this.familyShareNotifierProvider = familyShareNotifierProvider;
    this.groupShareNotifierProvider = groupShareNotifierProvider;
    this.pinnedCoverPublishProvider = pinnedCoverPublishProvider;
    this.shareUploadProgressReporterProvider = shareUploadProgressReporterProvider;
    this.personTagOutboxProvider = personTagOutboxProvider;
  }

  @Override
  public AlbumVisibilityCoordinator get() {
    // Returns a new coordinator on every call, with no caching here. Sharing one instance depends
    // on a scope applied elsewhere. The arguments resolve left to right, starting with the
    // membership store. A provider that throws prevents the constructor call. A new Lazy is made
    // per call, so two coordinators from this factory each resolve the outbox on their own.
    return newInstance(membershipStoreProvider.get(), albumSyncServiceProvider.get(), shareImageDrainProvider.get(), shareVideoDrainProvider.get(), liveMotionDrainProvider.get(), foregroundWorkCoordinatorProvider.get(), networkMonitorProvider.get(), familyShareNotifierProvider.get(), groupShareNotifierProvider.get(), pinnedCoverPublishProvider.get(), shareUploadProgressReporterProvider.get(), DoubleCheck.lazy(personTagOutboxProvider));
  }

  /**
   * Wraps the given providers without calling any of them. The parameter order must match the
   * fields and newInstance. Every type is distinct, so a swapped pair fails to compile.
   */
  public static AlbumVisibilityCoordinator_Factory create(
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AlbumSyncService> albumSyncServiceProvider,
      Provider<AlbumShareImageDrain> shareImageDrainProvider,
      Provider<AlbumShareVideoDrain> shareVideoDrainProvider,
      Provider<AlbumLiveMotionDrain> liveMotionDrainProvider,
      Provider<ForegroundWorkCoordinator> foregroundWorkCoordinatorProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<FamilyShareNotifier> familyShareNotifierProvider,
      Provider<GroupShareNotifier> groupShareNotifierProvider,
      Provider<AlbumPinnedCoverPublishService> pinnedCoverPublishProvider,
      Provider<ShareUploadProgressReporter> shareUploadProgressReporterProvider,
      Provider<PersonTagOutbox> personTagOutboxProvider) {
    return new AlbumVisibilityCoordinator_Factory(membershipStoreProvider, albumSyncServiceProvider, shareImageDrainProvider, shareVideoDrainProvider, liveMotionDrainProvider, foregroundWorkCoordinatorProvider, networkMonitorProvider, familyShareNotifierProvider, groupShareNotifierProvider, pinnedCoverPublishProvider, shareUploadProgressReporterProvider, personTagOutboxProvider);
  }

  /**
   * Lets code that already holds the twelve values build a coordinator without providers. The
   * outbox is still expected as a Lazy, and no argument is checked for null here.
   */
  public static AlbumVisibilityCoordinator newInstance(
      AlbumMembershipLocalStore membershipStore, AlbumSyncService albumSyncService,
      AlbumShareImageDrain shareImageDrain, AlbumShareVideoDrain shareVideoDrain,
      AlbumLiveMotionDrain liveMotionDrain, ForegroundWorkCoordinator foregroundWorkCoordinator,
      NetworkMonitor networkMonitor, FamilyShareNotifier familyShareNotifier,
      GroupShareNotifier groupShareNotifier, AlbumPinnedCoverPublishService pinnedCoverPublish,
      ShareUploadProgressReporter shareUploadProgressReporter,
      Lazy<PersonTagOutbox> personTagOutbox) {
    return new AlbumVisibilityCoordinator(membershipStore, albumSyncService, shareImageDrain, shareVideoDrain, liveMotionDrain, foregroundWorkCoordinator, networkMonitor, familyShareNotifier, groupShareNotifier, pinnedCoverPublish, shareUploadProgressReporter, personTagOutbox);
  }
}
