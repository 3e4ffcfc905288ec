/*
 * Creates an AlbumCoverStore over the database and the network repository, both resolved from
 * providers when get() runs.
 */
package com.sysatra.feature.albums;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.network.SysaTraRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AlbumCoverStore_Factory implements Factory<AlbumCoverStore> {
  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<SysaTraRepository> repositoryProvider;

  private AlbumCoverStore_Factory(Provider<SysaTraDatabase> databaseProvider,
      Provider<SysaTraRepository> repositoryProvider) {
    this.databaseProvider = databaseProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public AlbumCoverStore get() {
    // The database is requested before the repository, and each call makes a new store. Whether
    // those two objects are shared with other code is decided by their providers.
    return newInstance(databaseProvider.get(), repositoryProvider.get());
  }

  public static AlbumCoverStore_Factory create(Provider<SysaTraDatabase> databaseProvider,
      Provider<SysaTraRepository> repositoryProvider) {
    return new AlbumCoverStore_Factory(databaseProvider, repositoryProvider);
  }

  /**
   * Lets callers that already hold a database and a repository build the store without any
   * providers.
   */
  public static AlbumCoverStore newInstance(SysaTraDatabase database,
      SysaTraRepository repository) {
    return new AlbumCoverStore(database, repository);
  }
}
