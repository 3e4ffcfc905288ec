/*
 * Supplies SharedAlbumsViewModel with its eleven collaborators: consent coordination, the album
 * repository, the unseen, onboarding and message stores, the lifecycle event bus, and the original
 * request, upload, auto-consent, download and download-progress objects. create only records the
 * providers. get() reads all eleven, left to right in field order, and passes them to newInstance,
 * which calls the constructor. No instance is cached, so each get() yields a new view model.
 * SharedAlbumsViewModel_HiltModules binds the same type into Hilt's view model map.
 */
package com.sysatra.feature.shared;

import com.sysatra.core.datastore.AlbumLifecycleEventBus;
import com.sysatra.core.datastore.InAppMessageStore;
import com.sysatra.core.datastore.OnboardingStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SharedAlbumsViewModel_Factory implements Factory<SharedAlbumsViewModel> {
  /**
   * Each field is a provider rather than a value, so building the factory creates none of the
   * eleven dependencies; they are resolved on every get().
   */
  private final Provider<OriginalSaveConsentCoordinator> originalSaveConsentCoordinatorProvider;

  private final Provider<SharedAlbumRepository> repositoryProvider;

  private final Provider<SharedAlbumUnseenStore> unseenStoreProvider;

  private final Provider<OnboardingStore> onboardingStoreProvider;

  private final Provider<InAppMessageStore> messageStoreProvider;

  /**
   * The same event bus type is also injected into SharedAlbumLocalWipe through its own factory.
   * Whether both receive one bus depends on the provider's scope, not on this code.
   */
  private final Provider<AlbumLifecycleEventBus> albumLifecycleEventBusProvider;

  private final Provider<OriginalRequestStore> originalRequestStoreProvider;

  private final Provider<OriginalUploadService> originalUploadServiceProvider;

  private final Provider<FamilyOriginalAutoConsentResponder> familyOriginalAutoConsentResponderProvider;

  private final Provider<OriginalDownloadService> originalDownloadServiceProvider;

  private final Provider<OriginalDownloadProgressStore> originalDownloadProgressStoreProvider;

  /**
   * Private, so the only route in is create, whose parameter order is identical.
   */
  private SharedAlbumsViewModel_Factory(
      Provider<OriginalSaveConsentCoordinator> originalSaveConsentCoordinatorProvider,
      Provider<SharedAlbumRepository> repositoryProvider,
      Provider<SharedAlbumUnseenStore> unseenStoreProvider,
      Provider<OnboardingStore> onboardingStoreProvider,
      Provider<InAppMessageStore> messageStoreProvider,
      Provider<AlbumLifecycleEventBus> albumLifecycleEventBusProvider,
      Provider<OriginalRequestStore> originalRequestStoreProvider,
      Provider<OriginalUploadService> originalUploadServiceProvider,
      Provider<FamilyOriginalAutoConsentResponder> familyOriginalAutoConsentResponderProvider,
      Provider<OriginalDownloadService> originalDownloadServiceProvider,
      Provider<OriginalDownloadProgressStore> originalDownloadProgressStoreProvider) {
    this.originalSaveConsentCoordinatorProvider = originalSaveConsentCoordinatorProvider;
    this.repositoryProvider = repositoryProvider;
    this.unseenStoreProvider = unseenStoreProvider;
    this.onboardingStoreProvider = onboardingStoreProvider;
    this.messageStoreProvider = messageStoreProvider;
    this.albumLifecycleEventBusProvider = albumLifecycleEventBusProvider;
    this.originalRequestStoreProvider = originalRequestStoreProvider;
    this.originalUploadServiceProvider = originalUploadServiceProvider;
    this.familyOriginalAutoConsentResponderProvider = familyOriginalAutoConsentResponderProvider;
    this.originalDownloadServiceProvider = originalDownloadServiceProvider;
    this.originalDownloadProgressStoreProvider = originalDownloadProgressStoreProvider;
  }

  @Override
  public SharedAlbumsViewModel get() {
    // Eleven provider calls run left to right. If any of them throws, the later providers are not
    // asked and no view model is built. This list must follow the parameter order of newInstance,
    // which follows the constructor's.
    return newInstance(originalSaveConsentCoordinatorProvider.get(), repositoryProvider.get(), unseenStoreProvider.get(), onboardingStoreProvider.get(), messageStoreProvider.get(), albumLifecycleEventBusProvider.get(), originalRequestStoreProvider.get(), originalUploadServiceProvider.get(), familyOriginalAutoConsentResponderProvider.get(), originalDownloadServiceProvider.get(), originalDownloadProgressStoreProvider.get());
  }

  /**
   * Stores the eleven providers as given, without calling or checking them. A null or failing
   * provider only shows up when get() runs.
   */
  public static SharedAlbumsViewModel_Factory create(
      Provider<OriginalSaveConsentCoordinator> originalSaveConsentCoordinatorProvider,
      Provider<SharedAlbumRepository> repositoryProvider,
      Provider<SharedAlbumUnseenStore> unseenStoreProvider,
      Provider<OnboardingStore> onboardingStoreProvider,
      Provider<InAppMessageStore> messageStoreProvider,
      Provider<AlbumLifecycleEventBus> albumLifecycleEventBusProvider,
      Provider<OriginalRequestStore> originalRequestStoreProvider,
      Provider<OriginalUploadService> originalUploadServiceProvider,
      Provider<FamilyOriginalAutoConsentResponder> familyOriginalAutoConsentResponderProvider,
      Provider<OriginalDownloadService> originalDownloadServiceProvider,
      Provider<OriginalDownloadProgressStore> originalDownloadProgressStoreProvider) {
    return new SharedAlbumsViewModel_Factory(originalSaveConsentCoordinatorProvider, repositoryProvider, unseenStoreProvider, onboardingStoreProvider, messageStoreProvider, albumLifecycleEventBusProvider, originalRequestStoreProvider, originalUploadServiceProvider, familyOriginalAutoConsentResponderProvider, originalDownloadServiceProvider, originalDownloadProgressStoreProvider);
  }

  /**
   * Public so code that already holds every dependency can build the view model directly. The
   * arguments go to the constructor unchanged, nulls included.
   */
  public static SharedAlbumsViewModel newInstance(
      OriginalSaveConsentCoordinator originalSaveConsentCoordinator,
      SharedAlbumRepository repository, SharedAlbumUnseenStore unseenStore,
      OnboardingStore onboardingStore, InAppMessageStore messageStore,
      AlbumLifecycleEventBus albumLifecycleEventBus, OriginalRequestStore originalRequestStore,
      OriginalUploadService originalUploadService,
      FamilyOriginalAutoConsentResponder familyOriginalAutoConsentResponder,
      OriginalDownloadService originalDownloadService,
      OriginalDownloadProgressStore originalDownloadProgressStore) {
    // Uses the same positional order as get(). Adding a constructor parameter means adding a
    // provider field, a parameter to the constructor and to create, and an entry here and in
    // get().
    return new SharedAlbumsViewModel(originalSaveConsentCoordinator, repository, unseenStore, onboardingStore, messageStore, albumLifecycleEventBus, originalRequestStore, originalUploadService, familyOriginalAutoConsentResponder, originalDownloadService, originalDownloadProgressStore);
  }
}
