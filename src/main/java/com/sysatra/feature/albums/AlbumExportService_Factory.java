/*
 * Supplies AlbumExportService to Dagger by combining three dependencies: a
 * MediaStoreAlbumExporter, a PhotoLibraryPermissionManager and an OriginalImageCache. Each
 * dependency is held as a Provider, and get() resolves all three in that order before passing them
 * to newInstance(). create() only wraps the providers; nothing is resolved until get() runs.
 */
package com.sysatra.feature.albums;

import com.sysatra.feature.common.MediaStoreAlbumExporter;
import com.sysatra.feature.common.PhotoLibraryPermissionManager;
import com.sysatra.feature.shared.OriginalImageCache;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AlbumExportService_Factory implements Factory<AlbumExportService> {
  private final Provider<MediaStoreAlbumExporter> mediaStoreAlbumExporterProvider;

  private final Provider<PhotoLibraryPermissionManager> permissionManagerProvider;

  private final Provider<OriginalImageCache> originalImageCacheProvider;

  private AlbumExportService_Factory(
      Provider<MediaStoreAlbumExporter> mediaStoreAlbumExporterProvider,
      Provider<PhotoLibraryPermissionManager> permissionManagerProvider,
      Provider<OriginalImageCache> originalImageCacheProvider) {
    this.mediaStoreAlbumExporterProvider = mediaStoreAlbumExporterProvider;
    this.permissionManagerProvider = permissionManagerProvider;
    this.originalImageCacheProvider = originalImageCacheProvider;
  }

  @Override
  public AlbumExportService get() {
    // Arguments are evaluated left to right, so if the permission manager's provider throws,
    // construction stops before the image cache is ever requested.
    return newInstance(mediaStoreAlbumExporterProvider.get(), permissionManagerProvider.get(), originalImageCacheProvider.get());
  }

  public static AlbumExportService_Factory create(
      Provider<MediaStoreAlbumExporter> mediaStoreAlbumExporterProvider,
      Provider<PhotoLibraryPermissionManager> permissionManagerProvider,
      Provider<OriginalImageCache> originalImageCacheProvider) {
    return new AlbumExportService_Factory(mediaStoreAlbumExporterProvider, permissionManagerProvider, originalImageCacheProvider);
  }

  /**
   * Lets callers build the service directly from instances they already hold, skipping the
   * providers; the argument order matches the constructor's.
   */
  public static AlbumExportService newInstance(MediaStoreAlbumExporter mediaStoreAlbumExporter,
      PhotoLibraryPermissionManager permissionManager, OriginalImageCache originalImageCache) {
    return new AlbumExportService(mediaStoreAlbumExporter, permissionManager, originalImageCache);
  }
}
