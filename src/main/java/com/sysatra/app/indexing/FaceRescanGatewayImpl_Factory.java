/*
 * Builds FaceRescanGatewayImpl instances for Dagger from providers of a Context, the
 * SysaTraDatabase and a PhotoFaceIndexer. create() captures the providers without calling them.
 * get() resolves the three in that order, then calls the constructor through newInstance.
 */
package com.sysatra.app.indexing;

import android.content.Context;

import com.sysatra.core.database.SysaTraDatabase;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class FaceRescanGatewayImpl_Factory implements Factory<FaceRescanGatewayImpl> {
  private final Provider<Context> contextProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<PhotoFaceIndexer> photoFaceIndexerProvider;

  private FaceRescanGatewayImpl_Factory(Provider<Context> contextProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<PhotoFaceIndexer> photoFaceIndexerProvider) {
    this.contextProvider = contextProvider;
    this.databaseProvider = databaseProvider;
    this.photoFaceIndexerProvider = photoFaceIndexerProvider;
  }

  @Override
  public FaceRescanGatewayImpl get() {
    // Resolving the PhotoFaceIndexer may itself construct that indexer's own dependencies. A
    // failure anywhere in that chain therefore surfaces from this call, not from create().
    return newInstance(contextProvider.get(), databaseProvider.get(), photoFaceIndexerProvider.get());
  }

  public static FaceRescanGatewayImpl_Factory create(Provider<Context> contextProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<PhotoFaceIndexer> photoFaceIndexerProvider) {
    return new FaceRescanGatewayImpl_Factory(contextProvider, databaseProvider, photoFaceIndexerProvider);
  }

  public static FaceRescanGatewayImpl newInstance(Context context, SysaTraDatabase db,
      PhotoFaceIndexer indexer) {
    return new FaceRescanGatewayImpl(context, db, indexer);
  }
}
