/*
 * Supplies StylePersonaStarterSeeder objects from an Android Context and the database. Both
 * providers are kept by create and called only inside get. StylePersonaSyncService_Factory takes a
 * provider of this seeder type.
 */
package com.sysatra.feature.socialpublish.service;

import android.content.Context;

import com.sysatra.core.database.SysaTraDatabase;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class StylePersonaStarterSeeder_Factory implements Factory<StylePersonaStarterSeeder> {
  private final Provider<Context> contextProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  private StylePersonaStarterSeeder_Factory(Provider<Context> contextProvider,
      Provider<SysaTraDatabase> databaseProvider) {
    this.contextProvider = contextProvider;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public StylePersonaStarterSeeder get() {
    // The Context is resolved before the database. Each call returns a new seeder.
    return newInstance(contextProvider.get(), databaseProvider.get());
  }

  public static StylePersonaStarterSeeder_Factory create(Provider<Context> contextProvider,
      Provider<SysaTraDatabase> databaseProvider) {
    return new StylePersonaStarterSeeder_Factory(contextProvider, databaseProvider);
  }

  public static StylePersonaStarterSeeder newInstance(Context context,
      SysaTraDatabase database) {
    // Callers holding a Context and database can build a seeder here directly, in constructor
    // order.
    return new StylePersonaStarterSeeder(context, database);
  }
}
