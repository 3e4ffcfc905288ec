/*
 * Builds ProfileInboxViewModel instances for dependency injection from eight providers. The
 * providers cover consent, the shared album repository, request, pending-count and progress
 * stores, and upload and download services. The constructor only stores the providers, and nothing
 * is resolved until get, which pulls one value from each provider and passes the values to
 * newInstance. newInstance is a plain constructor call, so code outside the injection graph can
 * use it with arguments built by hand. The provider fields, the parameters of create and the
 * parameters of newInstance all follow the view model constructor's argument order.
 */
package com.sysatra.feature.profile;

import com.sysatra.feature.shared.FamilyOriginalAutoConsentResponder;
import com.sysatra.feature.shared.InboxPendingCountStore;
import com.sysatra.feature.shared.OriginalDownloadProgressStore;
import com.sysatra.feature.shared.OriginalDownloadService;
import com.sysatra.feature.shared.OriginalRequestStore;
import com.sysatra.feature.shared.OriginalSaveConsentCoordinator;
import com.sysatra.feature.shared.OriginalUploadService;
import com.sysatra.feature.shared.SharedAlbumRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ProfileInboxViewModel_Factory implements Factory<ProfileInboxViewModel> {
  /**
   * Each provider field is final and set once. The factory never caches the values it obtains from
   * the providers.
   */
  private final Provider<OriginalSaveConsentCoordinator> originalSaveConsentCoordinatorProvider;

  private final Provider<SharedAlbumRepository> repositoryProvider;

  private final Provider<OriginalRequestStore> originalRequestStoreProvider;

  private final Provider<OriginalUploadService> originalUploadServiceProvider;

  private final Provider<FamilyOriginalAutoConsentResponder> familyOriginalAutoConsentResponderProvider;

  /**
   * ProfileTabBadgeViewModel_Factory also requests this store. The two view models see the same
   * instance only if the store's binding is scoped.
   */
  private final Provider<InboxPendingCountStore> inboxPendingCountStoreProvider;

  private final Provider<OriginalDownloadService> originalDownloadServiceProvider;

  private final Provider<OriginalDownloadProgressStore> originalDownloadProgressStoreProvider;

  private ProfileInboxViewModel_Factory(
      Provider<OriginalSaveConsentCoordinator> originalSaveConsentCoordinatorProvider,
      Provider<SharedAlbumRepository> repositoryProvider,
      Provider<OriginalRequestStore> originalRequestStoreProvider,
      Provider<OriginalUploadService> originalUploadServiceProvider,
      Provider<FamilyOriginalAutoConsentResponder> familyOriginalAutoConsentResponderProvider,
      Provider<InboxPendingCountStore> inboxPendingCountStoreProvider,
      Provider<OriginalDownloadService> originalDownloadServiceProvider,
      Provider<OriginalDownloadProgressStore> originalDownloadProgressStoreProvider) {
    this.originalSaveConsentCoordinatorProvider = originalSaveConsentCoordinatorProvider;
    this.repositoryProvider = repositoryProvider;
    this.originalRequestStoreProvider = originalRequestStoreProvider;
    this.originalUploadServiceProvider = originalUploadServiceProvider;
    this.familyOriginalAutoConsentResponderProvider = familyOriginalAutoConsentResponderProvider;
    this.inboxPendingCountStoreProvider = inboxPendingCountStoreProvider;
    this.originalDownloadServiceProvider = originalDownloadServiceProvider;
    this.originalDownloadProgressStoreProvider = originalDownloadProgressStoreProvider;
  }

  @Override
  public ProfileInboxViewModel get() {
    // All eight providers are queried on every call, in constructor order. A provider that throws
    // aborts creation before the constructor runs.
    return newInstance(originalSaveConsentCoordinatorProvider.get(), repositoryProvider.get(), originalRequestStoreProvider.get(), originalUploadServiceProvider.get(), familyOriginalAutoConsentResponderProvider.get(), inboxPendingCountStoreProvider.get(), originalDownloadServiceProvider.get(), originalDownloadProgressStoreProvider.get());
  }

  /**
   * Used when the graph wires this binding. It only wraps the providers, so no dependency is
   * created here.
   */
  public static ProfileInboxViewModel_Factory create(
      Provider<OriginalSaveConsentCoordinator> originalSaveConsentCoordinatorProvider,
      Provider<SharedAlbumRepository> repositoryProvider,
      Provider<OriginalRequestStore> originalRequestStoreProvider,
      Provider<OriginalUploadService> originalUploadServiceProvider,
      Provider<FamilyOriginalAutoConsentResponder> familyOriginalAutoConsentResponderProvider,
      Provider<InboxPendingCountStore> inboxPendingCountStoreProvider,
      Provider<OriginalDownloadService> originalDownloadServiceProvider,
      Provider<OriginalDownloadProgressStore> originalDownloadProgressStoreProvider) {
    return new ProfileInboxViewModel_Factory(originalSaveConsentCoordinatorProvider, repositoryProvider, originalRequestStoreProvider, originalUploadServiceProvider, familyOriginalAutoConsentResponderProvider, inboxPendingCountStoreProvider, originalDownloadServiceProvider, originalDownloadProgressStoreProvider);
  }

  /**
   * Takes dependencies that are already resolved, so other code can build the view model without
   * providers. The parameter order must stay aligned with the constructor.
   */
  public static ProfileInboxViewModel newInstance(
      OriginalSaveConsentCoordinator originalSaveConsentCoordinator,
      SharedAlbumRepository repository, OriginalRequestStore originalRequestStore,
      OriginalUploadService originalUploadService,
      FamilyOriginalAutoConsentResponder familyOriginalAutoConsentResponder,
      InboxPendingCountStore inboxPendingCountStore,
      OriginalDownloadService originalDownloadService,
      OriginalDownloadProgressStore originalDownloadProgressStore) {
    return new ProfileInboxViewModel(originalSaveConsentCoordinator, repository, originalRequestStore, originalUploadService, familyOriginalAutoConsentResponder, inboxPendingCountStore, originalDownloadService, originalDownloadProgressStore);
  }
}
