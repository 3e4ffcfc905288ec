/*
 * Supplies PlaceRecognitionClient objects to Dagger, each wrapping the OkHttpClient that the
 * single provider returns when get runs.
 */
package com.sysatra.feature.socialpublish.service;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class PlaceRecognitionClient_Factory implements Factory<PlaceRecognitionClient> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  private PlaceRecognitionClient_Factory(Provider<OkHttpClient> okHttpClientProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public PlaceRecognitionClient get() {
    // Each call makes a new client object. Whether those objects share one OkHttpClient, and so
    // its connection pool, depends on how that provider is bound.
    return newInstance(okHttpClientProvider.get());
  }

  public static PlaceRecognitionClient_Factory create(
      Provider<OkHttpClient> okHttpClientProvider) {
    return new PlaceRecognitionClient_Factory(okHttpClientProvider);
  }

  public static PlaceRecognitionClient newInstance(OkHttpClient okHttpClient) {
    return new PlaceRecognitionClient(okHttpClient);
  }
}
