/*
 * Assembles OriginalRequestSync from seven dependencies: the auth token store, network monitor,
 * shared album repository, inbox pending count store, family original auto-consent responder, and
 * the original upload and download services. create() keeps the seven providers, and each get()
 * resolves all of them in that order and passes them to newInstance, which builds a new sync
 * object. Unlike the download service factory, no dependency here is deferred, so obtaining a sync
 * instance also obtains both services and everything they need.
 */
package com.sysatra.feature.shared;

import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.network.NetworkMonitor;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OriginalRequestSync_Factory implements Factory<OriginalRequestSync> {
  private final Provider<AuthTokenStore> authTokenStoreProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  private final Provider<SharedAlbumRepository> sharedAlbumRepositoryProvider;

  private final Provider<InboxPendingCountStore> inboxPendingCountStoreProvider;

  private final Provider<FamilyOriginalAutoConsentResponder> familyOriginalAutoConsentResponderProvider;

  private final Provider<OriginalUploadService> originalUploadServiceProvider;

  /**
   * If this provider is backed by OriginalDownloadService_Factory, resolving it also resolves that
   * service's nine immediate dependencies and wraps its summary in a Lazy.
   */
  private final Provider<OriginalDownloadService> originalDownloadServiceProvider;

  private OriginalRequestSync_Factory(Provider<AuthTokenStore> authTokenStoreProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<SharedAlbumRepository> sharedAlbumRepositoryProvider,
      Provider<InboxPendingCountStore> inboxPendingCountStoreProvider,
      Provider<FamilyOriginalAutoConsentResponder> familyOriginalAutoConsentResponderProvider,
      Provider<OriginalUploadService> originalUploadServiceProvider,
      Provider<OriginalDownloadService> originalDownloadServiceProvider) {
    this.authTokenStoreProvider = authTokenStoreProvider;
    this.networkMonitorProvider = networkMonitorProvider;
    this.sharedAlbumRepositoryProvider = sharedAlbumRepositoryProvider;
    this.inboxPendingCountStoreProvider = inboxPendingCountStoreProvider;
    this.familyOriginalAutoConsentResponderProvider = familyOriginalAutoConsentResponderProvider;
    this.originalUploadServiceProvider = originalUploadServiceProvider;
    this.originalDownloadServiceProvider = originalDownloadServiceProvider;
  }

  @Override
  public OriginalRequestSync get() {
    // Resolution is immediate and ordered: the token store and network monitor are fetched first
    // and the two services last. If any provider throws, get() stops before the constructor runs
    // and returns no sync.
    return newInstance(authTokenStoreProvider.get(), networkMonitorProvider.get(), sharedAlbumRepositoryProvider.get(), inboxPendingCountStoreProvider.get(), familyOriginalAutoConsentResponderProvider.get(), originalUploadServiceProvider.get(), originalDownloadServiceProvider.get());
  }

  public static OriginalRequestSync_Factory create(
      Provider<AuthTokenStore> authTokenStoreProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<SharedAlbumRepository> sharedAlbumRepositoryProvider,
      Provider<InboxPendingCountStore> inboxPendingCountStoreProvider,
      Provider<FamilyOriginalAutoConsentResponder> familyOriginalAutoConsentResponderProvider,
      Provider<OriginalUploadService> originalUploadServiceProvider,
      Provider<OriginalDownloadService> originalDownloadServiceProvider) {
    return new OriginalRequestSync_Factory(authTokenStoreProvider, networkMonitorProvider, sharedAlbumRepositoryProvider, inboxPendingCountStoreProvider, familyOriginalAutoConsentResponderProvider, originalUploadServiceProvider, originalDownloadServiceProvider);
  }

  /**
   * Lets callers that already hold all seven objects build a sync directly. Each parameter type is
   * distinct, so swapped arguments fail to compile.
   */
  public static OriginalRequestSync newInstance(AuthTokenStore authTokenStore,
      NetworkMonitor networkMonitor, SharedAlbumRepository sharedAlbumRepository,
      InboxPendingCountStore inboxPendingCountStore,
      FamilyOriginalAutoConsentResponder consentResponder,
      OriginalUploadService originalUploadService, OriginalDownloadService originalDownloadService) {
    return new OriginalRequestSync(authTokenStore, networkMonitor, sharedAlbumRepository, inboxPendingCountStore, consentResponder, originalUploadService, originalDownloadService);
  }
}
