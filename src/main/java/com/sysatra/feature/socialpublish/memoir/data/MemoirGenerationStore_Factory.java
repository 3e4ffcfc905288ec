/*
 * Supplies MemoirGenerationStore objects backed by the SysaTraDatabase. get() reads one database
 * value from its provider per call and passes it to newInstance, which invokes the store
 * constructor.
 */
package com.sysatra.feature.socialpublish.memoir.data;

import com.sysatra.core.database.SysaTraDatabase;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MemoirGenerationStore_Factory implements Factory<MemoirGenerationStore> {
  private final Provider<SysaTraDatabase> databaseProvider;

  private MemoirGenerationStore_Factory(Provider<SysaTraDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public MemoirGenerationStore get() {
    // Nothing is kept between calls, so two get() calls give two separate store objects.
    return newInstance(databaseProvider.get());
  }

  public static MemoirGenerationStore_Factory create(Provider<SysaTraDatabase> databaseProvider) {
    return new MemoirGenerationStore_Factory(databaseProvider);
  }

  public static MemoirGenerationStore newInstance(SysaTraDatabase database) {
    return new MemoirGenerationStore(database);
  }
}
