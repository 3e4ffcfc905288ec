/*
 * Builds PhotoCaptureDateViewModel from three providers: a PhotoAssetMetadataLoader, a
 * MediaStoreAlbumExporter and the database. create() stores the providers. Each get() resolves
 * them in constructor order and passes them to newInstance(), which calls the constructor.
 */
package com.sysatra.feature.timeline;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.feature.common.MediaStoreAlbumExporter;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PhotoCaptureDateViewModel_Factory implements Factory<PhotoCaptureDateViewModel> {
  private final Provider<PhotoAssetMetadataLoader> metadataLoaderProvider;

  private final Provider<MediaStoreAlbumExporter> mediaStoreAlbumExporterProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  /**
   * The constructor is private, so instances come only from create(). The parameter order must
   * match the view model constructor, since values are forwarded by position.
   */
  private PhotoCaptureDateViewModel_Factory(
      Provider<PhotoAssetMetadataLoader> metadataLoaderProvider,
      Provider<MediaStoreAlbumExporter> mediaStoreAlbumExporterProvider,
      Provider<SysaTraDatabase> databaseProvider) {
    this.metadataLoaderProvider = metadataLoaderProvider;
    this.mediaStoreAlbumExporterProvider = mediaStoreAlbumExporterProvider;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public PhotoCaptureDateViewModel get() {
    // The metadata loader is itself built by PhotoAssetMetadataLoader_Factory when bound that way.
    // This means resolving it here can in turn resolve a Context and a permission manager.
    return newInstance(metadataLoaderProvider.get(), mediaStoreAlbumExporterProvider.get(), databaseProvider.get());
  }

  public static PhotoCaptureDateViewModel_Factory create(
      Provider<PhotoAssetMetadataLoader> metadataLoaderProvider,
      Provider<MediaStoreAlbumExporter> mediaStoreAlbumExporterProvider,
      Provider<SysaTraDatabase> databaseProvider) {
    return new PhotoCaptureDateViewModel_Factory(metadataLoaderProvider, mediaStoreAlbumExporterProvider, databaseProvider);
  }

  /**
   * Passes the three arguments unchanged and with no checks, so a caller using this directly must
   * supply every object itself.
   */
  public static PhotoCaptureDateViewModel newInstance(PhotoAssetMetadataLoader metadataLoader,
      MediaStoreAlbumExporter mediaStoreAlbumExporter, SysaTraDatabase database) {
    return new PhotoCaptureDateViewModel(metadataLoader, mediaStoreAlbumExporter, database);
  }
}
