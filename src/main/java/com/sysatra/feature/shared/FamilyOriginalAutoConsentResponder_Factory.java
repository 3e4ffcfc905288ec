/*
 * Builds FamilyOriginalAutoConsentResponder from seven dependencies covering auth, consent, shared
 * albums, original requests and uploads, album detail snapshots and in-app messages. create()
 * captures one provider for each, and the private constructor stores them. get() resolves all
 * seven eagerly, in field order, and passes them by position to newInstance(), which calls the
 * constructor. No dependency is wrapped in a Lazy, so each must be obtainable before the responder
 * exists. Every get() returns a new responder.
 */
package com.sysatra.feature.shared;

import com.sysatra.core.datastore.AlbumDetailSnapshotStore;
import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.datastore.InAppMessageStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class FamilyOriginalAutoConsentResponder_Factory implements Factory<FamilyOriginalAutoConsentResponder> {
  private final Provider<AuthTokenStore> authTokenStoreProvider;

  /**
   * Its own factory in this package builds FamilyOriginalConsentStore from a Context and a
   * SysaTraRepository. Resolving this provider can therefore pull in the repository as well.
   */
  private final Provider<FamilyOriginalConsentStore> consentStoreProvider;

  private final Provider<SharedAlbumRepository> sharedAlbumRepositoryProvider;

  private final Provider<OriginalRequestStore> originalRequestStoreProvider;

  private final Provider<OriginalUploadService> originalUploadServiceProvider;

  private final Provider<AlbumDetailSnapshotStore> detailSnapshotStoreProvider;

  private final Provider<InAppMessageStore> messageStoreProvider;

  /**
   * Private, so factory instances come only from create(). It resolves nothing and only stores the
   * seven providers.
   */
  private FamilyOriginalAutoConsentResponder_Factory(
      Provider<AuthTokenStore> authTokenStoreProvider,
      Provider<FamilyOriginalConsentStore> consentStoreProvider,
      Provider<SharedAlbumRepository> sharedAlbumRepositoryProvider,
      Provider<OriginalRequestStore> originalRequestStoreProvider,
      Provider<OriginalUploadService> originalUploadServiceProvider,
      Provider<AlbumDetailSnapshotStore> detailSnapshotStoreProvider,
      Provider<InAppMessageStore> messageStoreProvider) {
    this.authTokenStoreProvider = authTokenStoreProvider;
    this.consentStoreProvider = consentStoreProvider;
    this.sharedAlbumRepositoryProvider = sharedAlbumRepositoryProvider;
    this.originalRequestStoreProvider = originalRequestStoreProvider;
    this.originalUploadServiceProvider = originalUploadServiceProvider;
    this.detailSnapshotStoreProvider = detailSnapshotStoreProvider;
    this.messageStoreProvider = messageStoreProvider;
  }

  @Override
  public FamilyOriginalAutoConsentResponder get() {
    // The arguments are evaluated left to right, so the auth token store is obtained first and the
    // message store last. If any provider throws, the responder is not built, and any dependencies
    // already obtained are discarded by this call.
    return newInstance(authTokenStoreProvider.get(), consentStoreProvider.get(), sharedAlbumRepositoryProvider.get(), originalRequestStoreProvider.get(), originalUploadServiceProvider.get(), detailSnapshotStoreProvider.get(), messageStoreProvider.get());
  }

  public static FamilyOriginalAutoConsentResponder_Factory create(
      Provider<AuthTokenStore> authTokenStoreProvider,
      Provider<FamilyOriginalConsentStore> consentStoreProvider,
      Provider<SharedAlbumRepository> sharedAlbumRepositoryProvider,
      Provider<OriginalRequestStore> originalRequestStoreProvider,
      Provider<OriginalUploadService> originalUploadServiceProvider,
      Provider<AlbumDetailSnapshotStore> detailSnapshotStoreProvider,
      Provider<InAppMessageStore> messageStoreProvider) {
    return new FamilyOriginalAutoConsentResponder_Factory(authTokenStoreProvider, consentStoreProvider, sharedAlbumRepositoryProvider, originalRequestStoreProvider, originalUploadServiceProvider, detailSnapshotStoreProvider, messageStoreProvider);
  }

  /**
   * Lets a caller build the responder without providers. The argument order must match the
   * constructor exactly, and each argument is forwarded unchanged.
   */
  public static FamilyOriginalAutoConsentResponder newInstance(AuthTokenStore authTokenStore,
      FamilyOriginalConsentStore consentStore, SharedAlbumRepository sharedAlbumRepository,
      OriginalRequestStore originalRequestStore, OriginalUploadService originalUploadService,
      AlbumDetailSnapshotStore detailSnapshotStore, InAppMessageStore messageStore) {
    return new FamilyOriginalAutoConsentResponder(authTokenStore, consentStore, sharedAlbumRepository, originalRequestStore, originalUploadService, detailSnapshotStore, messageStore);
  }
}
