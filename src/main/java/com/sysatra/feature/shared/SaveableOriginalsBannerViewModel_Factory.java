/*
 * Supplies SaveableOriginalsBannerViewModel instances to dependency injection. The eight providers
 * are captured once through create. Every get call resolves all of them at once, with none
 * deferred through Lazy, and passes the values to newInstance, which forwards them unchanged to
 * the view model constructor. Nothing is cached here, so each get yields a new view model, and its
 * dependencies are shared only if their providers return shared objects. The constructor, create,
 * get and newInstance all take the eight dependencies in the same order.
 */
package com.sysatra.feature.shared;

import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.datastore.ProfilePreferencesStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SaveableOriginalsBannerViewModel_Factory implements Factory<SaveableOriginalsBannerViewModel> {
  private final Provider<AuthTokenStore> authTokenStoreProvider;

  private final Provider<ProfilePreferencesStore> profilePreferencesStoreProvider;

  private final Provider<OriginalRequestStore> originalRequestStoreProvider;

  /**
   * All eight provider types differ from one another, so if two arguments are swapped anywhere in
   * this class, the code fails to compile instead of wiring the wrong store.
   */
  private final Provider<OriginalSaveableBannerDismissStore> dismissStoreProvider;

  private final Provider<OriginalSaveableSummary> saveableSummaryProvider;

  private final Provider<OriginalDownloadService> originalDownloadServiceProvider;

  private final Provider<OriginalRequestSync> originalRequestSyncProvider;

  private final Provider<OriginalSaveConsentCoordinator> consentCoordinatorProvider;

  /**
   * Private; callers go through create, which passes the providers straight in without checking
   * them.
   */
  private SaveableOriginalsBannerViewModel_Factory(
      Provider<AuthTokenStore> authTokenStoreProvider,
      Provider<ProfilePreferencesStore> profilePreferencesStoreProvider,
      Provider<OriginalRequestStore> originalRequestStoreProvider,
      Provider<OriginalSaveableBannerDismissStore> dismissStoreProvider,
      Provider<OriginalSaveableSummary> saveableSummaryProvider,
      Provider<OriginalDownloadService> originalDownloadServiceProvider,
      Provider<OriginalRequestSync> originalRequestSyncProvider,
      Provider<OriginalSaveConsentCoordinator> consentCoordinatorProvider) {
    this.authTokenStoreProvider = authTokenStoreProvider;
    this.profilePreferencesStoreProvider = profilePreferencesStoreProvider;
    this.originalRequestStoreProvider = originalRequestStoreProvider;
    this.dismissStoreProvider = dismissStoreProvider;
    this.saveableSummaryProvider = saveableSummaryProvider;
    this.originalDownloadServiceProvider = originalDownloadServiceProvider;
    this.originalRequestSyncProvider = originalRequestSyncProvider;
    this.consentCoordinatorProvider = consentCoordinatorProvider;
  }

  @Override
  public SaveableOriginalsBannerViewModel get() {
    // Java evaluates these arguments left to right, so the providers run in field order. If any
    // provider throws, the failure surfaces here before the view model is constructed.
    return newInstance(authTokenStoreProvider.get(), profilePreferencesStoreProvider.get(), originalRequestStoreProvider.get(), dismissStoreProvider.get(), saveableSummaryProvider.get(), originalDownloadServiceProvider.get(), originalRequestSyncProvider.get(), consentCoordinatorProvider.get());
  }

  /**
   * Returns a new factory on every call; it neither caches nor validates the providers.
   */
  public static SaveableOriginalsBannerViewModel_Factory create(
      Provider<AuthTokenStore> authTokenStoreProvider,
      Provider<ProfilePreferencesStore> profilePreferencesStoreProvider,
      Provider<OriginalRequestStore> originalRequestStoreProvider,
      Provider<OriginalSaveableBannerDismissStore> dismissStoreProvider,
      Provider<OriginalSaveableSummary> saveableSummaryProvider,
      Provider<OriginalDownloadService> originalDownloadServiceProvider,
      Provider<OriginalRequestSync> originalRequestSyncProvider,
      Provider<OriginalSaveConsentCoordinator> consentCoordinatorProvider) {
    return new SaveableOriginalsBannerViewModel_Factory(authTokenStoreProvider, profilePreferencesStoreProvider, originalRequestStoreProvider, dismissStoreProvider, saveableSummaryProvider, originalDownloadServiceProvider, originalRequestSyncProvider, consentCoordinatorProvider);
  }

  /**
   * Forwards to the constructor with no checks, so any null argument is passed on as it is.
   */
  public static SaveableOriginalsBannerViewModel newInstance(AuthTokenStore authTokenStore,
      ProfilePreferencesStore profilePreferencesStore,
      OriginalRequestStore originalRequestStore, OriginalSaveableBannerDismissStore dismissStore,
      OriginalSaveableSummary saveableSummary, OriginalDownloadService originalDownloadService,
      OriginalRequestSync originalRequestSync,
      OriginalSaveConsentCoordinator consentCoordinator) {
    return new SaveableOriginalsBannerViewModel(authTokenStore, profilePreferencesStore, originalRequestStore, dismissStore, saveableSummary, originalDownloadService, originalRequestSync, consentCoordinator);
  }
}
