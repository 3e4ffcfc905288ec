/*
 * Constructs PhotoInfoViewModel for Dagger from seven providers: the metadata loader, geocoding
 * resolver, people resolver, person naming, face rescan gateway, album exporter and database.
 * create stores the providers unchanged. get resolves all seven and passes them to newInstance,
 * which calls the view model constructor with the arguments in the same order.
 */
package com.sysatra.feature.timeline;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.database.PersonClusterNaming;
import com.sysatra.feature.common.MediaStoreAlbumExporter;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PhotoInfoViewModel_Factory implements Factory<PhotoInfoViewModel> {
  /**
   * Each field holds a provider, not an instance, so a dependency is looked up only when get runs.
   */
  private final Provider<PhotoAssetMetadataLoader> metadataLoaderProvider;

  private final Provider<PhotoGeocodingResolver> geocodingResolverProvider;

  private final Provider<PhotoPeopleResolver> peopleResolverProvider;

  private final Provider<PersonClusterNaming> personNamingProvider;

  private final Provider<FaceRescanGateway> faceRescanGatewayProvider;

  private final Provider<MediaStoreAlbumExporter> mediaStoreAlbumExporterProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  /**
   * Private, so the only way to obtain a factory is create, which passes its seven providers
   * through unchanged and in the same order.
   */
  private PhotoInfoViewModel_Factory(Provider<PhotoAssetMetadataLoader> metadataLoaderProvider,
      Provider<PhotoGeocodingResolver> geocodingResolverProvider,
      Provider<PhotoPeopleResolver> peopleResolverProvider,
      Provider<PersonClusterNaming> personNamingProvider,
      Provider<FaceRescanGateway> faceRescanGatewayProvider,
      Provider<MediaStoreAlbumExporter> mediaStoreAlbumExporterProvider,
      Provider<SysaTraDatabase> databaseProvider) {
    this.metadataLoaderProvider = metadataLoaderProvider;
    this.geocodingResolverProvider = geocodingResolverProvider;
    this.peopleResolverProvider = peopleResolverProvider;
    this.personNamingProvider = personNamingProvider;
    this.faceRescanGatewayProvider = faceRescanGatewayProvider;
    this.mediaStoreAlbumExporterProvider = mediaStoreAlbumExporterProvider;
    this.databaseProvider = databaseProvider;
  }

  /**
   * Each call resolves the seven providers left to right, ending with the database, and returns a
   * new PhotoInfoViewModel. If a provider throws, the constructor never runs.
   */
  @Override
  public PhotoInfoViewModel get() {
    return newInstance(metadataLoaderProvider.get(), geocodingResolverProvider.get(), peopleResolverProvider.get(), personNamingProvider.get(), faceRescanGatewayProvider.get(), mediaStoreAlbumExporterProvider.get(), databaseProvider.get());
  }

  public static PhotoInfoViewModel_Factory create(
      Provider<PhotoAssetMetadataLoader> metadataLoaderProvider,
      Provider<PhotoGeocodingResolver> geocodingResolverProvider,
      Provider<PhotoPeopleResolver> peopleResolverProvider,
      Provider<PersonClusterNaming> personNamingProvider,
      Provider<FaceRescanGateway> faceRescanGatewayProvider,
      Provider<MediaStoreAlbumExporter> mediaStoreAlbumExporterProvider,
      Provider<SysaTraDatabase> databaseProvider) {
    return new PhotoInfoViewModel_Factory(metadataLoaderProvider, geocodingResolverProvider, peopleResolverProvider, personNamingProvider, faceRescanGatewayProvider, mediaStoreAlbumExporterProvider, databaseProvider);
  }

  /**
   * Takes ready-made dependencies rather than providers, so get and any direct caller share one
   * construction path. The parameter order must match PhotoInfoViewModel's constructor.
   */
  public static PhotoInfoViewModel newInstance(PhotoAssetMetadataLoader metadataLoader,
      PhotoGeocodingResolver geocodingResolver, PhotoPeopleResolver peopleResolver,
      PersonClusterNaming personNaming, FaceRescanGateway faceRescanGateway,
      MediaStoreAlbumExporter mediaStoreAlbumExporter, SysaTraDatabase database) {
    return new PhotoInfoViewModel(metadataLoader, geocodingResolver, peopleResolver, personNaming, faceRescanGateway, mediaStoreAlbumExporter, database);
  }
}
