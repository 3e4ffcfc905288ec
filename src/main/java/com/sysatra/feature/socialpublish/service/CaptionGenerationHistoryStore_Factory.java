/*
 * Creates CaptionGenerationHistoryStore objects backed by the SysaTraDatabase: get() fetches the
 * database from its provider on every call and forwards it to newInstance, which wraps the
 * constructor.
 */
package com.sysatra.feature.socialpublish.service;

import com.sysatra.core.database.SysaTraDatabase;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CaptionGenerationHistoryStore_Factory implements Factory<CaptionGenerationHistoryStore> {
  /**
   * Resolved lazily: the database is not requested until get() runs, not when the factory is
   * built.
   */
  private final Provider<SysaTraDatabase> databaseProvider;

  private CaptionGenerationHistoryStore_Factory(Provider<SysaTraDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public CaptionGenerationHistoryStore get() {
    return newInstance(databaseProvider.get());
  }

  public static CaptionGenerationHistoryStore_Factory create(
      Provider<SysaTraDatabase> databaseProvider) {
    return new CaptionGenerationHistoryStore_Factory(databaseProvider);
  }

  public static CaptionGenerationHistoryStore newInstance(SysaTraDatabase database) {
    return new CaptionGenerationHistoryStore(database);
  }
}
