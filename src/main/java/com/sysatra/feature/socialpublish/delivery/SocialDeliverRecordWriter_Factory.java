/*
 * Supplies SocialDeliverRecordWriter objects from three providers: the database, the style profile
 * rebuild service and the active persona store. create wraps the providers; get() pulls one value
 * from each on every call and forwards them to newInstance, which invokes the writer's
 * constructor. The factory holds no writer between calls.
 */
package com.sysatra.feature.socialpublish.delivery;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.feature.socialpublish.service.ActivePersonaStore;
import com.sysatra.feature.socialpublish.service.StyleProfileRebuildService;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SocialDeliverRecordWriter_Factory implements Factory<SocialDeliverRecordWriter> {
  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<StyleProfileRebuildService> styleProfileRebuildServiceProvider;

  private final Provider<ActivePersonaStore> activePersonaStoreProvider;

  /**
   * Private, so factories are obtained only through create.
   */
  private SocialDeliverRecordWriter_Factory(Provider<SysaTraDatabase> databaseProvider,
      Provider<StyleProfileRebuildService> styleProfileRebuildServiceProvider,
      Provider<ActivePersonaStore> activePersonaStoreProvider) {
    this.databaseProvider = databaseProvider;
    this.styleProfileRebuildServiceProvider = styleProfileRebuildServiceProvider;
    this.activePersonaStoreProvider = activePersonaStoreProvider;
  }

  @Override
  public SocialDeliverRecordWriter get() {
    // Arguments are evaluated left to right, so the database provider is asked first and the
    // persona store provider last; if any of them throws, no writer is constructed.
    return newInstance(databaseProvider.get(), styleProfileRebuildServiceProvider.get(), activePersonaStoreProvider.get());
  }

  public static SocialDeliverRecordWriter_Factory create(
      Provider<SysaTraDatabase> databaseProvider,
      Provider<StyleProfileRebuildService> styleProfileRebuildServiceProvider,
      Provider<ActivePersonaStore> activePersonaStoreProvider) {
    return new SocialDeliverRecordWriter_Factory(databaseProvider, styleProfileRebuildServiceProvider, activePersonaStoreProvider);
  }

  /**
   * Static entry point that skips the providers, for callers that already hold all three
   * dependencies.
   */
  public static SocialDeliverRecordWriter newInstance(SysaTraDatabase database,
      StyleProfileRebuildService styleProfileRebuildService,
      ActivePersonaStore activePersonaStore) {
    return new SocialDeliverRecordWriter(database, styleProfileRebuildService, activePersonaStore);
  }
}
