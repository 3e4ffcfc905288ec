/*
 * Supplies WeatherSnapshotService objects to Dagger from a SysaTraDatabase provider and an
 * OpenMeteoHistoricalClient provider. create keeps both providers. get reads the database provider
 * and then the client provider, and passes the two values to newInstance, which calls the
 * constructor in that same order.
 */
package com.sysatra.feature.socialpublish.service.weather;

import com.sysatra.core.database.SysaTraDatabase;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WeatherSnapshotService_Factory implements Factory<WeatherSnapshotService> {
  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<OpenMeteoHistoricalClient> clientProvider;

  private WeatherSnapshotService_Factory(Provider<SysaTraDatabase> databaseProvider,
      Provider<OpenMeteoHistoricalClient> clientProvider) {
    this.databaseProvider = databaseProvider;
    this.clientProvider = clientProvider;
  }

  @Override
  public WeatherSnapshotService get() {
    // Nothing is cached here, so each call yields a new service object.
    return newInstance(databaseProvider.get(), clientProvider.get());
  }

  public static WeatherSnapshotService_Factory create(Provider<SysaTraDatabase> databaseProvider,
      Provider<OpenMeteoHistoricalClient> clientProvider) {
    return new WeatherSnapshotService_Factory(databaseProvider, clientProvider);
  }

  public static WeatherSnapshotService newInstance(SysaTraDatabase database,
      OpenMeteoHistoricalClient client) {
    return new WeatherSnapshotService(database, client);
  }
}
