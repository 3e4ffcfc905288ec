/*
 * Builds PhotoGeocodingResolver instances for Dagger from three providers: a Context, the
 * SysaTraDatabase and the SysaTraRepository. create stores the providers once. get resolves each
 * of them on every call and passes the results to newInstance, which calls the resolver's
 * constructor directly.
 */
package com.sysatra.feature.timeline;

import android.content.Context;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.network.SysaTraRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PhotoGeocodingResolver_Factory implements Factory<PhotoGeocodingResolver> {
  private final Provider<Context> contextProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<SysaTraRepository> repositoryProvider;

  private PhotoGeocodingResolver_Factory(Provider<Context> contextProvider,
      Provider<SysaTraDatabase> databaseProvider, Provider<SysaTraRepository> repositoryProvider) {
    this.contextProvider = contextProvider;
    this.databaseProvider = databaseProvider;
    this.repositoryProvider = repositoryProvider;
  }

  /**
   * Each call resolves the three providers left to right, in constructor-argument order, and
   * builds a new resolver. Whether the dependencies themselves are shared depends on how their
   * providers are bound.
   */
  @Override
  public PhotoGeocodingResolver get() {
    return newInstance(contextProvider.get(), databaseProvider.get(), repositoryProvider.get());
  }

  public static PhotoGeocodingResolver_Factory create(Provider<Context> contextProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<SysaTraRepository> repositoryProvider) {
    return new PhotoGeocodingResolver_Factory(contextProvider, databaseProvider, repositoryProvider);
  }

  public static PhotoGeocodingResolver newInstance(Context context, SysaTraDatabase database,
      SysaTraRepository repository) {
    return new PhotoGeocodingResolver(context, database, repository);
  }
}
