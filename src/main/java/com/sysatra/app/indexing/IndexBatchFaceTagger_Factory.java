/*
 * Assembles an IndexBatchFaceTagger from seven injected collaborators covering the database, face
 * indexing, closed-eye detection, thermal policy, scan progress and continuity preparation. The
 * factory only stores providers. Each get() asks every provider for a value in constructor order
 * and passes the results to newInstance, so a new tagger is built per call.
 * IndexBatchPostClusterPipeline_Factory takes a provider of this type, which puts this factory on
 * that pipeline's construction path.
 */
package com.sysatra.app.indexing;

import android.content.Context;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.feature.common.LibraryScanProgressStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class IndexBatchFaceTagger_Factory implements Factory<IndexBatchFaceTagger> {
  private final Provider<Context> contextProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<PhotoFaceIndexer> photoFaceIndexerProvider;

  /**
   * Suppose the detector is bound through ClosedEyesDetector_Factory without scoping. Then each
   * get() here creates a new detector, even though that factory object itself is shared.
   */
  private final Provider<ClosedEyesDetector> closedEyesDetectorProvider;

  private final Provider<LibraryIndexThermalPolicy> thermalPolicyProvider;

  private final Provider<LibraryScanProgressStore> scanProgressStoreProvider;

  /**
   * The preparer needs its own database, encoder and detection service, so resolving it builds
   * that whole subtree as well.
   */
  private final Provider<FaceContinuityPreparer> continuityPreparerProvider;

  private IndexBatchFaceTagger_Factory(Provider<Context> contextProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<PhotoFaceIndexer> photoFaceIndexerProvider,
      Provider<ClosedEyesDetector> closedEyesDetectorProvider,
      Provider<LibraryIndexThermalPolicy> thermalPolicyProvider,
      Provider<LibraryScanProgressStore> scanProgressStoreProvider,
      Provider<FaceContinuityPreparer> continuityPreparerProvider) {
    this.contextProvider = contextProvider;
    this.databaseProvider = databaseProvider;
    this.photoFaceIndexerProvider = photoFaceIndexerProvider;
    this.closedEyesDetectorProvider = closedEyesDetectorProvider;
    this.thermalPolicyProvider = thermalPolicyProvider;
    this.scanProgressStoreProvider = scanProgressStoreProvider;
    this.continuityPreparerProvider = continuityPreparerProvider;
  }

  @Override
  public IndexBatchFaceTagger get() {
    // The seven provider calls run left to right. If any of them throws, construction stops before
    // the tagger exists.
    return newInstance(contextProvider.get(), databaseProvider.get(), photoFaceIndexerProvider.get(), closedEyesDetectorProvider.get(), thermalPolicyProvider.get(), scanProgressStoreProvider.get(), continuityPreparerProvider.get());
  }

  public static IndexBatchFaceTagger_Factory create(Provider<Context> contextProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<PhotoFaceIndexer> photoFaceIndexerProvider,
      Provider<ClosedEyesDetector> closedEyesDetectorProvider,
      Provider<LibraryIndexThermalPolicy> thermalPolicyProvider,
      Provider<LibraryScanProgressStore> scanProgressStoreProvider,
      Provider<FaceContinuityPreparer> continuityPreparerProvider) {
    return new IndexBatchFaceTagger_Factory(contextProvider, databaseProvider, photoFaceIndexerProvider, closedEyesDetectorProvider, thermalPolicyProvider, scanProgressStoreProvider, continuityPreparerProvider);
  }

  /**
   * Argument order mirrors the IndexBatchFaceTagger constructor. get(), create() and the private
   * constructor must keep the same order whenever the dependency list changes.
   */
  public static IndexBatchFaceTagger newInstance(Context context, SysaTraDatabase db,
      PhotoFaceIndexer photoFaceIndexer, ClosedEyesDetector closedEyesDetector,
      LibraryIndexThermalPolicy thermalPolicy, LibraryScanProgressStore scanProgressStore,
      FaceContinuityPreparer continuityPreparer) {
    return new IndexBatchFaceTagger(context, db, photoFaceIndexer, closedEyesDetector, thermalPolicy, scanProgressStore, continuityPreparer);
  }
}
