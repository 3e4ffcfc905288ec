/*
 * Supplies PlainBlobUploadClient objects to Dagger, passing each one the OkHttpClient read from
 * its single provider at call time.
 */
package com.sysatra.feature.socialpublish.service;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class PlainBlobUploadClient_Factory implements Factory<PlainBlobUploadClient> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  private PlainBlobUploadClient_Factory(Provider<OkHttpClient> okHttpClientProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public PlainBlobUploadClient get() {
    // Every call produces a new upload client. The factory itself caches neither the client nor
    // the OkHttpClient.
    return newInstance(okHttpClientProvider.get());
  }

  public static PlainBlobUploadClient_Factory create(
      Provider<OkHttpClient> okHttpClientProvider) {
    return new PlainBlobUploadClient_Factory(okHttpClientProvider);
  }

  public static PlainBlobUploadClient newInstance(OkHttpClient okHttpClient) {
    return new PlainBlobUploadClient(okHttpClient);
  }
}
