/*
 * Produces LiveMotionExporter from a Context and the app database. create() captures both
 * providers, and each get() resolves them and builds a new exporter.
 */
package com.sysatra.feature.shared;

import android.content.Context;

import com.sysatra.core.database.SysaTraDatabase;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LiveMotionExporter_Factory implements Factory<LiveMotionExporter> {
  private final Provider<Context> contextProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  private LiveMotionExporter_Factory(Provider<Context> contextProvider,
      Provider<SysaTraDatabase> databaseProvider) {
    this.contextProvider = contextProvider;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public LiveMotionExporter get() {
    // The providers are read here rather than in the constructor, so building the factory does not
    // itself obtain the Context or the database.
    return newInstance(contextProvider.get(), databaseProvider.get());
  }

  public static LiveMotionExporter_Factory create(Provider<Context> contextProvider,
      Provider<SysaTraDatabase> databaseProvider) {
    return new LiveMotionExporter_Factory(contextProvider, databaseProvider);
  }

  public static LiveMotionExporter newInstance(Context context, SysaTraDatabase database) {
    return new LiveMotionExporter(context, database);
  }
}
