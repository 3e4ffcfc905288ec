/*
 * Builds the IndexBatchPostClusterPipeline for Dagger from thirteen collaborators. They cover the
 * database, album membership and metadata stores, a derived snapshot store, the network
 * repository, recommendation state and service, auth tokens, an AI recommendation hook, face
 * indexing and tagging, and an album lifecycle event bus. The factory keeps only providers, so no
 * collaborator is created until get() runs. Each get() resolves all thirteen in constructor order
 * and calls newInstance, giving a new pipeline per call. One input is IndexBatchFaceTagger, so
 * every pipeline resolution also resolves the tagger's seven dependencies.
 */
package com.sysatra.app.indexing;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.datastore.AlbumLifecycleEventBus;
import com.sysatra.core.datastore.AlbumMembershipLocalStore;
import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.feature.albums.AIRecommendationBatchHook;
import com.sysatra.feature.albums.AlbumLifecycleBatchStore;
import com.sysatra.feature.albums.AlbumLifecycleRecommendationService;
import com.sysatra.feature.albums.AlbumLocalMetaStore;
import com.sysatra.feature.albums.AlbumsDerivedSnapshotStore;
import com.sysatra.feature.albums.PhotoRecommendationStateStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class IndexBatchPostClusterPipeline_Factory implements Factory<IndexBatchPostClusterPipeline> {
  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<AlbumMembershipLocalStore> membershipStoreProvider;

  private final Provider<AlbumsDerivedSnapshotStore> derivedSnapshotStoreProvider;

  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<AlbumLifecycleBatchStore> batchStoreProvider;

  private final Provider<AlbumLocalMetaStore> localMetaStoreProvider;

  private final Provider<PhotoRecommendationStateStore> recommendationStateStoreProvider;

  private final Provider<AlbumLifecycleRecommendationService> recommendationServiceProvider;

  private final Provider<AuthTokenStore> authTokenStoreProvider;

  private final Provider<AIRecommendationBatchHook> aiRecommendationBatchHookProvider;

  /**
   * PhotoFaceIndexer is injected both directly and inside IndexBatchFaceTagger. The two references
   * point to the same object only if that binding yields one shared instance.
   */
  private final Provider<PhotoFaceIndexer> photoFaceIndexerProvider;

  private final Provider<IndexBatchFaceTagger> faceTaggerProvider;

  /**
   * The event bus is passed through as-is. Whether separate pipelines share one bus depends on how
   * the bus is bound.
   */
  private final Provider<AlbumLifecycleEventBus> albumLifecycleEventBusProvider;

  /**
   * The private constructor forces callers through create(), which keeps provider wiring in a
   * single entry point.
   */
  private IndexBatchPostClusterPipeline_Factory(Provider<SysaTraDatabase> databaseProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AlbumsDerivedSnapshotStore> derivedSnapshotStoreProvider,
      Provider<SysaTraRepository> repositoryProvider,
      Provider<AlbumLifecycleBatchStore> batchStoreProvider,
      Provider<AlbumLocalMetaStore> localMetaStoreProvider,
      Provider<PhotoRecommendationStateStore> recommendationStateStoreProvider,
      Provider<AlbumLifecycleRecommendationService> recommendationServiceProvider,
      Provider<AuthTokenStore> authTokenStoreProvider,
      Provider<AIRecommendationBatchHook> aiRecommendationBatchHookProvider,
      Provider<PhotoFaceIndexer> photoFaceIndexerProvider,
      Provider<IndexBatchFaceTagger> faceTaggerProvider,
      Provider<AlbumLifecycleEventBus> albumLifecycleEventBusProvider) {
    this.databaseProvider = databaseProvider;
    this.membershipStoreProvider = membershipStoreProvider;
    this.derivedSnapshotStoreProvider = derivedSnapshotStoreProvider;
    this.repositoryProvider = repositoryProvider;
    this.batchStoreProvider = batchStoreProvider;
    this.localMetaStoreProvider = localMetaStoreProvider;
    this.recommendationStateStoreProvider = recommendationStateStoreProvider;
    this.recommendationServiceProvider = recommendationServiceProvider;
    this.authTokenStoreProvider = authTokenStoreProvider;
    this.aiRecommendationBatchHookProvider = aiRecommendationBatchHookProvider;
    this.photoFaceIndexerProvider = photoFaceIndexerProvider;
    this.faceTaggerProvider = faceTaggerProvider;
    this.albumLifecycleEventBusProvider = albumLifecycleEventBusProvider;
  }

  @Override
  public IndexBatchPostClusterPipeline get() {
    // The thirteen provider calls are evaluated left to right. The database, stores and repository
    // are therefore built before the face indexer and tagger. An exception from any of them
    // propagates out of get(), and no pipeline is created.
    return newInstance(databaseProvider.get(), membershipStoreProvider.get(), derivedSnapshotStoreProvider.get(), repositoryProvider.get(), batchStoreProvider.get(), localMetaStoreProvider.get(), recommendationStateStoreProvider.get(), recommendationServiceProvider.get(), authTokenStoreProvider.get(), aiRecommendationBatchHookProvider.get(), photoFaceIndexerProvider.get(), faceTaggerProvider.get(), albumLifecycleEventBusProvider.get());
  }

  /**
   * create() stores the providers without calling any of them, so wiring this factory cannot fail
   * on a broken collaborator. Such failures appear on the first get().
   */
  public static IndexBatchPostClusterPipeline_Factory create(
      Provider<SysaTraDatabase> databaseProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AlbumsDerivedSnapshotStore> derivedSnapshotStoreProvider,
      Provider<SysaTraRepository> repositoryProvider,
      Provider<AlbumLifecycleBatchStore> batchStoreProvider,
      Provider<AlbumLocalMetaStore> localMetaStoreProvider,
      Provider<PhotoRecommendationStateStore> recommendationStateStoreProvider,
      Provider<AlbumLifecycleRecommendationService> recommendationServiceProvider,
      Provider<AuthTokenStore> authTokenStoreProvider,
      Provider<AIRecommendationBatchHook> aiRecommendationBatchHookProvider,
      Provider<PhotoFaceIndexer> photoFaceIndexerProvider,
      Provider<IndexBatchFaceTagger> faceTaggerProvider,
      Provider<AlbumLifecycleEventBus> albumLifecycleEventBusProvider) {
    return new IndexBatchPostClusterPipeline_Factory(databaseProvider, membershipStoreProvider, derivedSnapshotStoreProvider, repositoryProvider, batchStoreProvider, localMetaStoreProvider, recommendationStateStoreProvider, recommendationServiceProvider, authTokenStoreProvider, aiRecommendationBatchHookProvider, photoFaceIndexerProvider, faceTaggerProvider, albumLifecycleEventBusProvider);
  }

  /**
   * Parameter names differ from the field names (albumLifecycleBatchStore against
   * batchStoreProvider, for example), but only position matters, and this order must match the
   * IndexBatchPostClusterPipeline constructor. All thirteen parameter types differ, so a
   * misordered argument list normally fails to compile rather than silently swapping
   * collaborators.
   */
  public static IndexBatchPostClusterPipeline newInstance(SysaTraDatabase db,
      AlbumMembershipLocalStore membershipStore, AlbumsDerivedSnapshotStore derivedSnapshotStore,
      SysaTraRepository repository, AlbumLifecycleBatchStore albumLifecycleBatchStore,
      AlbumLocalMetaStore albumLocalMetaStore,
      PhotoRecommendationStateStore photoRecommendationStateStore,
      AlbumLifecycleRecommendationService albumLifecycleRecommendationService,
      AuthTokenStore authTokenStore, AIRecommendationBatchHook aiRecommendationBatchHook,
      PhotoFaceIndexer photoFaceIndexer, IndexBatchFaceTagger faceTagger,
      AlbumLifecycleEventBus albumLifecycleEventBus) {
    return new IndexBatchPostClusterPipeline(db, membershipStore, derivedSnapshotStore, repository, albumLifecycleBatchStore, albumLocalMetaStore, photoRecommendationStateStore, albumLifecycleRecommendationService, authTokenStore, aiRecommendationBatchHook, photoFaceIndexer, faceTagger, albumLifecycleEventBus);
  }
}
