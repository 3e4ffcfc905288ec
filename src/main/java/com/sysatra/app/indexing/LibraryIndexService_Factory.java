/*
 * Assembles LibraryIndexService, the widest dependency set in this package, from twenty-one
 * providers. They span the Context and media store access, the database, an image encoder,
 * duplicate grouping, album sync, GPS extraction, content classification, face indexing and
 * continuity, and geocoding enrichment. They also cover three stores and the analysis preferences,
 * the thermal policy, the cluster coordinator and flush driver, the job reader, the batch event
 * bus and the enhancement slot. create stores the providers, get() resolves all of them, and
 * newInstance calls the service constructor. The thermal policy, cluster coordinator, event bus
 * and enhancement slot are also inputs of the flush driver that the service receives.
 */
package com.sysatra.app.indexing;

import android.content.Context;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.datastore.LibraryIndexBatchEventBus;
import com.sysatra.core.datastore.LibraryIndexStateStore;
import com.sysatra.feature.common.LibraryAnalysisPreferences;
import com.sysatra.feature.common.LibraryScanProgressStore;
import com.sysatra.feature.common.PlaceCoverageStore;
import com.sysatra.feature.shared.AlbumSyncScheduler;
import com.sysatra.feature.timeline.LocalAssetGeocodingEnricher;
import com.sysatra.feature.timeline.MediaStoreRepository;
import com.sysatra.feature.timeline.PhotoGpsExtractor;
import com.sysatra.feature.timeline.classifier.PhotoContentClassifier;
import com.sysatra.ml.mobileclip.CNCLIPImageEncoder;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LibraryIndexService_Factory implements Factory<LibraryIndexService> {
  private final Provider<Context> contextProvider;

  private final Provider<MediaStoreRepository> mediaStoreRepositoryProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  /**
   * The image encoder is resolved once per service built, together with every other dependency,
   * even if a given run never encodes an image.
   */
  private final Provider<CNCLIPImageEncoder> encoderProvider;

  private final Provider<LocalDuplicateGrouper> duplicateGrouperProvider;

  private final Provider<AlbumSyncScheduler> albumSyncSchedulerProvider;

  private final Provider<PhotoGpsExtractor> gpsExtractorProvider;

  private final Provider<PhotoContentClassifier> contentClassifierProvider;

  private final Provider<PhotoFaceIndexer> photoFaceIndexerProvider;

  private final Provider<FaceContinuityPreparer> continuityPreparerProvider;

  private final Provider<LocalAssetGeocodingEnricher> geocodingEnricherProvider;

  private final Provider<LibraryScanProgressStore> scanProgressStoreProvider;

  private final Provider<PlaceCoverageStore> placeCoverageStoreProvider;

  private final Provider<LibraryAnalysisPreferences> analysisPreferencesProvider;

  private final Provider<LibraryIndexStateStore> indexStateStoreProvider;

  /**
   * The same policy type is also an input to the flush driver, so the service and its driver can
   * each hold one, shared or separate depending on the provider's scoping.
   */
  private final Provider<LibraryIndexThermalPolicy> thermalPolicyProvider;

  /**
   * The coordinator and the flush driver are requested separately. The driver's own factory also
   * asks for a coordinator, so whether both see one instance depends on how the coordinator
   * provider is scoped.
   */
  private final Provider<LibraryIndexClusterCoordinator> clusterCoordinatorProvider;

  private final Provider<LibraryIndexClusterFlushDriver> clusterFlushDriverProvider;

  /**
   * The job reader is also an input of the scheduler, which additionally takes this service.
   */
  private final Provider<LibraryIndexJobReader> jobReaderProvider;

  /**
   * The same bus type reaches the flush driver through its eventBus parameter.
   */
  private final Provider<LibraryIndexBatchEventBus> batchEventBusProvider;

  /**
   * The enhancement slot is likewise taken by both the service and the flush driver.
   */
  private final Provider<LibraryEnhancementSlot> enhancementSlotProvider;

  /**
   * Private and called only by create; it stores the twenty-one providers and resolves nothing.
   */
  private LibraryIndexService_Factory(Provider<Context> contextProvider,
      Provider<MediaStoreRepository> mediaStoreRepositoryProvider,
      Provider<SysaTraDatabase> databaseProvider, Provider<CNCLIPImageEncoder> encoderProvider,
      Provider<LocalDuplicateGrouper> duplicateGrouperProvider,
      Provider<AlbumSyncScheduler> albumSyncSchedulerProvider,
      Provider<PhotoGpsExtractor> gpsExtractorProvider,
      Provider<PhotoContentClassifier> contentClassifierProvider,
      Provider<PhotoFaceIndexer> photoFaceIndexerProvider,
      Provider<FaceContinuityPreparer> continuityPreparerProvider,
      Provider<LocalAssetGeocodingEnricher> geocodingEnricherProvider,
      Provider<LibraryScanProgressStore> scanProgressStoreProvider,
      Provider<PlaceCoverageStore> placeCoverageStoreProvider,
      Provider<LibraryAnalysisPreferences> analysisPreferencesProvider,
      Provider<LibraryIndexStateStore> indexStateStoreProvider,
      Provider<LibraryIndexThermalPolicy> thermalPolicyProvider,
      Provider<LibraryIndexClusterCoordinator> clusterCoordinatorProvider,
      Provider<LibraryIndexClusterFlushDriver> clusterFlushDriverProvider,
      Provider<LibraryIndexJobReader> jobReaderProvider,
      Provider<LibraryIndexBatchEventBus> batchEventBusProvider,
      Provider<LibraryEnhancementSlot> enhancementSlotProvider) {
    this.contextProvider = contextProvider;
    this.mediaStoreRepositoryProvider = mediaStoreRepositoryProvider;
    this.databaseProvider = databaseProvider;
    this.encoderProvider = encoderProvider;
    this.duplicateGrouperProvider = duplicateGrouperProvider;
    this.albumSyncSchedulerProvider = albumSyncSchedulerProvider;
    this.gpsExtractorProvider = gpsExtractorProvider;
    this.contentClassifierProvider = contentClassifierProvider;
    this.photoFaceIndexerProvider = photoFaceIndexerProvider;
    this.continuityPreparerProvider = continuityPreparerProvider;
    this.geocodingEnricherProvider = geocodingEnricherProvider;
    this.scanProgressStoreProvider = scanProgressStoreProvider;
    this.placeCoverageStoreProvider = placeCoverageStoreProvider;
    this.analysisPreferencesProvider = analysisPreferencesProvider;
    this.indexStateStoreProvider = indexStateStoreProvider;
    this.thermalPolicyProvider = thermalPolicyProvider;
    this.clusterCoordinatorProvider = clusterCoordinatorProvider;
    this.clusterFlushDriverProvider = clusterFlushDriverProvider;
    this.jobReaderProvider = jobReaderProvider;
    this.batchEventBusProvider = batchEventBusProvider;
    this.enhancementSlotProvider = enhancementSlotProvider;
  }

  @Override
  public LibraryIndexService get() {
    // Returns a new service per call, built from twenty-one values resolved left to right.
    // Resolving the flush driver may itself resolve a coordinator, event bus, thermal policy,
    // post-cluster pipeline, geocoding queue and enhancement slot, as the flush driver factory
    // shows. A throw from any provider ends the call before the service is constructed.
    return newInstance(contextProvider.get(), mediaStoreRepositoryProvider.get(), databaseProvider.get(), encoderProvider.get(), duplicateGrouperProvider.get(), albumSyncSchedulerProvider.get(), gpsExtractorProvider.get(), contentClassifierProvider.get(), photoFaceIndexerProvider.get(), continuityPreparerProvider.get(), geocodingEnricherProvider.get(), scanProgressStoreProvider.get(), placeCoverageStoreProvider.get(), analysisPreferencesProvider.get(), indexStateStoreProvider.get(), thermalPolicyProvider.get(), clusterCoordinatorProvider.get(), clusterFlushDriverProvider.get(), jobReaderProvider.get(), batchEventBusProvider.get(), enhancementSlotProvider.get());
  }

  /**
   * Takes the providers in constructor order. Every provider type here is distinct, so a swapped
   * pair would fail to compile rather than wire the wrong dependency.
   */
  public static LibraryIndexService_Factory create(Provider<Context> contextProvider,
      Provider<MediaStoreRepository> mediaStoreRepositoryProvider,
      Provider<SysaTraDatabase> databaseProvider, Provider<CNCLIPImageEncoder> encoderProvider,
      Provider<LocalDuplicateGrouper> duplicateGrouperProvider,
      Provider<AlbumSyncScheduler> albumSyncSchedulerProvider,
      Provider<PhotoGpsExtractor> gpsExtractorProvider,
      Provider<PhotoContentClassifier> contentClassifierProvider,
      Provider<PhotoFaceIndexer> photoFaceIndexerProvider,
      Provider<FaceContinuityPreparer> continuityPreparerProvider,
      Provider<LocalAssetGeocodingEnricher> geocodingEnricherProvider,
      Provider<LibraryScanProgressStore> scanProgressStoreProvider,
      Provider<PlaceCoverageStore> placeCoverageStoreProvider,
      Provider<LibraryAnalysisPreferences> analysisPreferencesProvider,
      Provider<LibraryIndexStateStore> indexStateStoreProvider,
      Provider<LibraryIndexThermalPolicy> thermalPolicyProvider,
      Provider<LibraryIndexClusterCoordinator> clusterCoordinatorProvider,
      Provider<LibraryIndexClusterFlushDriver> clusterFlushDriverProvider,
      Provider<LibraryIndexJobReader> jobReaderProvider,
      Provider<LibraryIndexBatchEventBus> batchEventBusProvider,
      Provider<LibraryEnhancementSlot> enhancementSlotProvider) {
    return new LibraryIndexService_Factory(contextProvider, mediaStoreRepositoryProvider, databaseProvider, encoderProvider, duplicateGrouperProvider, albumSyncSchedulerProvider, gpsExtractorProvider, contentClassifierProvider, photoFaceIndexerProvider, continuityPreparerProvider, geocodingEnricherProvider, scanProgressStoreProvider, placeCoverageStoreProvider, analysisPreferencesProvider, indexStateStoreProvider, thermalPolicyProvider, clusterCoordinatorProvider, clusterFlushDriverProvider, jobReaderProvider, batchEventBusProvider, enhancementSlotProvider);
  }

  /**
   * For callers that hold all twenty-one values. The argument order matches the
   * LibraryIndexService constructor exactly, and each call makes a new service.
   */
  public static LibraryIndexService newInstance(Context context,
      MediaStoreRepository mediaStoreRepository, SysaTraDatabase database,
      CNCLIPImageEncoder encoder, LocalDuplicateGrouper duplicateGrouper,
      AlbumSyncScheduler albumSyncScheduler, PhotoGpsExtractor gpsExtractor,
      PhotoContentClassifier contentClassifier, PhotoFaceIndexer photoFaceIndexer,
      FaceContinuityPreparer continuityPreparer, LocalAssetGeocodingEnricher geocodingEnricher,
      LibraryScanProgressStore scanProgressStore, PlaceCoverageStore placeCoverageStore,
      LibraryAnalysisPreferences analysisPreferences, LibraryIndexStateStore indexStateStore,
      LibraryIndexThermalPolicy thermalPolicy, LibraryIndexClusterCoordinator clusterCoordinator,
      LibraryIndexClusterFlushDriver clusterFlushDriver, LibraryIndexJobReader jobReader,
      LibraryIndexBatchEventBus batchEventBus, LibraryEnhancementSlot enhancementSlot) {
    return new LibraryIndexService(context, mediaStoreRepository, database, encoder, duplicateGrouper, albumSyncScheduler, gpsExtractor, contentClassifier, photoFaceIndexer, continuityPreparer, geocodingEnricher, scanProgressStore, placeCoverageStore, analysisPreferences, indexStateStore, thermalPolicy, clusterCoordinator, clusterFlushDriver, jobReader, batchEventBus, enhancementSlot);
  }
}
