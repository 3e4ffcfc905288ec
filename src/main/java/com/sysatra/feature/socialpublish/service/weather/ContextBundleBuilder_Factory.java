/*
 * Supplies ContextBundleBuilder objects to Dagger from a WeatherSnapshotService provider. create
 * wraps the provider, and get asks it for a service at call time and hands that service to
 * newInstance, which calls the constructor, so each get yields a separate builder.
 */
package com.sysatra.feature.socialpublish.service.weather;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ContextBundleBuilder_Factory implements Factory<ContextBundleBuilder> {
  private final Provider<WeatherSnapshotService> weatherSnapshotServiceProvider;

  private ContextBundleBuilder_Factory(
      Provider<WeatherSnapshotService> weatherSnapshotServiceProvider) {
    this.weatherSnapshotServiceProvider = weatherSnapshotServiceProvider;
  }

  @Override
  public ContextBundleBuilder get() {
    return newInstance(weatherSnapshotServiceProvider.get());
  }

  public static ContextBundleBuilder_Factory create(
      Provider<WeatherSnapshotService> weatherSnapshotServiceProvider) {
    return new ContextBundleBuilder_Factory(weatherSnapshotServiceProvider);
  }

  /**
   * This entry point can be used without Dagger when a weather service is already at hand.
   */
  public static ContextBundleBuilder newInstance(WeatherSnapshotService weatherSnapshotService) {
    return new ContextBundleBuilder(weatherSnapshotService);
  }
}
