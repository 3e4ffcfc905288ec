/*
 * Supplies OpenMeteoHistoricalClient objects to Dagger from an OkHttpClient provider. create wraps
 * the provider, and get passes the OkHttpClient it returns at that moment to newInstance, which
 * calls the constructor.
 */
package com.sysatra.feature.socialpublish.service.weather;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class OpenMeteoHistoricalClient_Factory implements Factory<OpenMeteoHistoricalClient> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  private OpenMeteoHistoricalClient_Factory(Provider<OkHttpClient> okHttpClientProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public OpenMeteoHistoricalClient get() {
    // Each call makes a new client wrapper. Whether the OkHttpClient inside it is shared depends
    // on that client's own binding.
    return newInstance(okHttpClientProvider.get());
  }

  public static OpenMeteoHistoricalClient_Factory create(
      Provider<OkHttpClient> okHttpClientProvider) {
    return new OpenMeteoHistoricalClient_Factory(okHttpClientProvider);
  }

  public static OpenMeteoHistoricalClient newInstance(OkHttpClient okHttpClient) {
    return new OpenMeteoHistoricalClient(okHttpClient);
  }
}
