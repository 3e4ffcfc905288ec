/*
 * Supplies LibraryScanCompletionStats to Dagger, built from the app's SysaTraDatabase. get
 * resolves the database through its provider on each call and passes it to newInstance.
 */
package com.sysatra.app.indexing;

import com.sysatra.core.database.SysaTraDatabase;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LibraryScanCompletionStats_Factory implements Factory<LibraryScanCompletionStats> {
  private final Provider<SysaTraDatabase> databaseProvider;

  private LibraryScanCompletionStats_Factory(Provider<SysaTraDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public LibraryScanCompletionStats get() {
    // Builds a new stats object per call; only the database instance may be shared, depending on
    // its binding.
    return newInstance(databaseProvider.get());
  }

  public static LibraryScanCompletionStats_Factory create(
      Provider<SysaTraDatabase> databaseProvider) {
    return new LibraryScanCompletionStats_Factory(databaseProvider);
  }

  public static LibraryScanCompletionStats newInstance(SysaTraDatabase database) {
    return new LibraryScanCompletionStats(database);
  }
}
