/*
 * Assembles OriginalDownloadService from ten dependencies: the repository, request store, image
 * cache, blob upload client, progress store, profile preferences, auth tokens, saved fingerprint
 * store, MediaStore album exporter and the saveable summary. create() records the ten providers,
 * and each get() resolves them in that order and calls newInstance, which constructs the service.
 * Nine are obtained immediately. Only the saveable summary is handed over as a Lazy, so it is
 * produced when the service first asks for it.
 */
package com.sysatra.feature.shared;

import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.datastore.ProfilePreferencesStore;
import com.sysatra.core.network.BlobUploadClient;
import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.feature.common.MediaStoreAlbumExporter;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OriginalDownloadService_Factory implements Factory<OriginalDownloadService> {
  private final Provider<SysaTraRepository> sysaTraRepositoryProvider;

  private final Provider<OriginalRequestStore> originalRequestStoreProvider;

  private final Provider<OriginalImageCache> originalImageCacheProvider;

  private final Provider<BlobUploadClient> blobUploadClientProvider;

  private final Provider<OriginalDownloadProgressStore> progressStoreProvider;

  private final Provider<ProfilePreferencesStore> profilePreferencesStoreProvider;

  private final Provider<AuthTokenStore> authTokenStoreProvider;

  private final Provider<OriginalSavedFingerprintStore> savedFingerprintStoreProvider;

  private final Provider<MediaStoreAlbumExporter> mediaStoreAlbumExporterProvider;

  /**
   * Kept as a provider and wrapped in a Lazy inside get(), instead of being resolved up front like
   * the other nine.
   */
  private final Provider<OriginalSaveableSummary> saveableSummaryProvider;

  private OriginalDownloadService_Factory(Provider<SysaTraRepository> sysaTraRepositoryProvider,
      Provider<OriginalRequestStore> originalRequestStoreProvider,
      Provider<OriginalImageCache> originalImageCacheProvider,
      Provider<BlobUploadClient> blobUploadClientProvider,
      Provider<OriginalDownloadProgressStore> progressStoreProvider,
      Provider<ProfilePreferencesStore> profilePreferencesStoreProvider,
      Provider<AuthTokenStore> authTokenStoreProvider,
      Provider<OriginalSavedFingerprintStore> savedFingerprintStoreProvider,
      Provider<MediaStoreAlbumExporter> mediaStoreAlbumExporterProvider,
      Provider<OriginalSaveableSummary> saveableSummaryProvider) {
    // The providers are only stored here and none is invoked, so constructing the factory creates
    // no dependency.
    this.sysaTraRepositoryProvider = sysaTraRepositoryProvider;
    this.originalRequestStoreProvider = originalRequestStoreProvider;
    this.originalImageCacheProvider = originalImageCacheProvider;
    this.blobUploadClientProvider = blobUploadClientProvider;
    this.progressStoreProvider = progressStoreProvider;
    this.profilePreferencesStoreProvider = profilePreferencesStoreProvider;
    this.authTokenStoreProvider = authTokenStoreProvider;
    this.savedFingerprintStoreProvider = savedFingerprintStoreProvider;
    this.mediaStoreAlbumExporterProvider = mediaStoreAlbumExporterProvider;
    this.saveableSummaryProvider = saveableSummaryProvider;
  }

  @Override
  public OriginalDownloadService get() {
    // DoubleCheck.lazy builds a new Lazy on each get() call. Its first get() invokes
    // saveableSummaryProvider and caches the result, and later calls return that same value, with
    // double-checked locking for thread safety. Creating the service therefore does not create the
    // summary, and if the service never asks for it, no summary is built through this Lazy.
    return newInstance(sysaTraRepositoryProvider.get(), originalRequestStoreProvider.get(), originalImageCacheProvider.get(), blobUploadClientProvider.get(), progressStoreProvider.get(), profilePreferencesStoreProvider.get(), authTokenStoreProvider.get(), savedFingerprintStoreProvider.get(), mediaStoreAlbumExporterProvider.get(), DoubleCheck.lazy(saveableSummaryProvider));
  }

  public static OriginalDownloadService_Factory create(
      Provider<SysaTraRepository> sysaTraRepositoryProvider,
      Provider<OriginalRequestStore> originalRequestStoreProvider,
      Provider<OriginalImageCache> originalImageCacheProvider,
      Provider<BlobUploadClient> blobUploadClientProvider,
      Provider<OriginalDownloadProgressStore> progressStoreProvider,
      Provider<ProfilePreferencesStore> profilePreferencesStoreProvider,
      Provider<AuthTokenStore> authTokenStoreProvider,
      Provider<OriginalSavedFingerprintStore> savedFingerprintStoreProvider,
      Provider<MediaStoreAlbumExporter> mediaStoreAlbumExporterProvider,
      Provider<OriginalSaveableSummary> saveableSummaryProvider) {
    return new OriginalDownloadService_Factory(sysaTraRepositoryProvider, originalRequestStoreProvider, originalImageCacheProvider, blobUploadClientProvider, progressStoreProvider, profilePreferencesStoreProvider, authTokenStoreProvider, savedFingerprintStoreProvider, mediaStoreAlbumExporterProvider, saveableSummaryProvider);
  }

  /**
   * Direct callers must supply the summary already wrapped in a Lazy. The other nine arguments are
   * plain objects in constructor order.
   */
  public static OriginalDownloadService newInstance(SysaTraRepository sysaTraRepository,
      OriginalRequestStore originalRequestStore, OriginalImageCache originalImageCache,
      BlobUploadClient blobUploadClient, OriginalDownloadProgressStore progressStore,
      ProfilePreferencesStore profilePreferencesStore, AuthTokenStore authTokenStore,
      OriginalSavedFingerprintStore savedFingerprintStore,
      MediaStoreAlbumExporter mediaStoreAlbumExporter,
      Lazy<OriginalSaveableSummary> saveableSummaryProvider) {
    return new OriginalDownloadService(sysaTraRepository, originalRequestStore, originalImageCache, blobUploadClient, progressStore, profilePreferencesStore, authTokenStore, savedFingerprintStore, mediaStoreAlbumExporter, saveableSummaryProvider);
  }
}
