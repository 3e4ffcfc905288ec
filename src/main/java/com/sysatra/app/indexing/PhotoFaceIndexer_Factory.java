/*
 * Builds PhotoFaceIndexer objects for Dagger from ten dependency providers. create stores the
 * providers without calling any of them. Each get() then resolves every provider once, in field
 * order, and hands the results to newInstance, which calls the PhotoFaceIndexer constructor.
 * newInstance can also be called directly with dependencies that are already resolved, which skips
 * the providers. The factory keeps no state beyond the providers, so one factory can serve any
 * number of get() calls.
 */
package com.sysatra.app.indexing;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.feature.people.ClusterMergeService;
import com.sysatra.feature.people.PersonCentroidCache;
import com.sysatra.feature.people.PersonClusterMutationEpoch;
import com.sysatra.feature.shared.FamilySharedPersonCatalog;
import com.sysatra.feature.shared.PersonTagPublisher;
import com.sysatra.ml.mobilefacenet.SFaceEncoder;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PhotoFaceIndexer_Factory implements Factory<PhotoFaceIndexer> {
  /**
   * Each field holds one provider per constructor parameter, in the same order as the
   * PhotoFaceIndexer constructor. Adding a dependency means updating the fields, the constructor,
   * create, get and newInstance together.
   */
  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<FaceDetectionService> faceDetectionServiceProvider;

  private final Provider<SFaceEncoder> faceEncoderProvider;

  private final Provider<ClusterMergeService> clusterMergeServiceProvider;

  private final Provider<PersonClusterMutationEpoch> mutationEpochProvider;

  private final Provider<PersonTagPublisher> personTagPublisherProvider;

  private final Provider<AuthTokenStore> tokenStoreProvider;

  private final Provider<PersonCentroidCache> centroidCacheProvider;

  private final Provider<FamilySharedPersonCatalog> familySharedCatalogProvider;

  private final Provider<FaceContinuityPreparer> continuityPreparerProvider;

  /**
   * The constructor is private, so instances come only through create. It only stores references
   * and calls no get(), so no dependency is built while the factory is being wired.
   */
  private PhotoFaceIndexer_Factory(Provider<SysaTraDatabase> databaseProvider,
      Provider<FaceDetectionService> faceDetectionServiceProvider,
      Provider<SFaceEncoder> faceEncoderProvider,
      Provider<ClusterMergeService> clusterMergeServiceProvider,
      Provider<PersonClusterMutationEpoch> mutationEpochProvider,
      Provider<PersonTagPublisher> personTagPublisherProvider,
      Provider<AuthTokenStore> tokenStoreProvider,
      Provider<PersonCentroidCache> centroidCacheProvider,
      Provider<FamilySharedPersonCatalog> familySharedCatalogProvider,
      Provider<FaceContinuityPreparer> continuityPreparerProvider) {
    this.databaseProvider = databaseProvider;
    this.faceDetectionServiceProvider = faceDetectionServiceProvider;
    this.faceEncoderProvider = faceEncoderProvider;
    this.clusterMergeServiceProvider = clusterMergeServiceProvider;
    this.mutationEpochProvider = mutationEpochProvider;
    this.personTagPublisherProvider = personTagPublisherProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.centroidCacheProvider = centroidCacheProvider;
    this.familySharedCatalogProvider = familySharedCatalogProvider;
    this.continuityPreparerProvider = continuityPreparerProvider;
  }

  /**
   * All ten providers are resolved on every call, left to right as Java evaluates arguments, so
   * the database is obtained first and the continuity preparer last. Whether repeated calls share
   * a dependency depends on how each provider is scoped, but the PhotoFaceIndexer itself is always
   * a new object.
   */
  @Override
  public PhotoFaceIndexer get() {
    return newInstance(databaseProvider.get(), faceDetectionServiceProvider.get(), faceEncoderProvider.get(), clusterMergeServiceProvider.get(), mutationEpochProvider.get(), personTagPublisherProvider.get(), tokenStoreProvider.get(), centroidCacheProvider.get(), familySharedCatalogProvider.get(), continuityPreparerProvider.get());
  }

  /**
   * Takes providers rather than values, so no dependency is resolved until get() is called.
   */
  public static PhotoFaceIndexer_Factory create(Provider<SysaTraDatabase> databaseProvider,
      Provider<FaceDetectionService> faceDetectionServiceProvider,
      Provider<SFaceEncoder> faceEncoderProvider,
      Provider<ClusterMergeService> clusterMergeServiceProvider,
      Provider<PersonClusterMutationEpoch> mutationEpochProvider,
      Provider<PersonTagPublisher> personTagPublisherProvider,
      Provider<AuthTokenStore> tokenStoreProvider,
      Provider<PersonCentroidCache> centroidCacheProvider,
      Provider<FamilySharedPersonCatalog> familySharedCatalogProvider,
      Provider<FaceContinuityPreparer> continuityPreparerProvider) {
    return new PhotoFaceIndexer_Factory(databaseProvider, faceDetectionServiceProvider, faceEncoderProvider, clusterMergeServiceProvider, mutationEpochProvider, personTagPublisherProvider, tokenStoreProvider, centroidCacheProvider, familySharedCatalogProvider, continuityPreparerProvider);
  }

  /**
   * Builds a PhotoFaceIndexer straight from resolved dependencies in the exact constructor order.
   * get() routes through here, so the constructor call exists in one place only.
   */
  public static PhotoFaceIndexer newInstance(SysaTraDatabase database,
      FaceDetectionService faceDetectionService, SFaceEncoder faceEncoder,
      ClusterMergeService clusterMergeService, PersonClusterMutationEpoch mutationEpoch,
      PersonTagPublisher personTagPublisher, AuthTokenStore tokenStore,
      PersonCentroidCache centroidCache, FamilySharedPersonCatalog familySharedCatalog,
      FaceContinuityPreparer continuityPreparer) {
    return new PhotoFaceIndexer(database, faceDetectionService, faceEncoder, clusterMergeService, mutationEpoch, personTagPublisher, tokenStore, centroidCache, familySharedCatalog, continuityPreparer);
  }
}
