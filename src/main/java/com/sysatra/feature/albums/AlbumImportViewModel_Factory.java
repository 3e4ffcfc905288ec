/*
 * Supplies AlbumImportViewModel to Dagger from a database and a repository, each reached through a
 * Provider captured by create(). get() resolves both and calls newInstance(), so every request
 * builds a separate view model.
 */
package com.sysatra.feature.albums;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.network.SysaTraRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AlbumImportViewModel_Factory implements Factory<AlbumImportViewModel> {
  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<SysaTraRepository> repositoryProvider;

  private AlbumImportViewModel_Factory(Provider<SysaTraDatabase> databaseProvider,
      Provider<SysaTraRepository> repositoryProvider) {
    this.databaseProvider = databaseProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public AlbumImportViewModel get() {
    // The database is resolved before the repository; each call may receive the same or new
    // instances, depending on how those types are bound.
    return newInstance(databaseProvider.get(), repositoryProvider.get());
  }

  public static AlbumImportViewModel_Factory create(
      Provider<SysaTraDatabase> databaseProvider,
      Provider<SysaTraRepository> repositoryProvider) {
    return new AlbumImportViewModel_Factory(databaseProvider, repositoryProvider);
  }

  public static AlbumImportViewModel newInstance(SysaTraDatabase database,
      SysaTraRepository repository) {
    return new AlbumImportViewModel(database, repository);
  }
}
