/*
 * Builds a BlobUploadClient around an OkHttpClient. The Factory instance's get() takes the client
 * from a provider on each call, while the static newInstance serves callers that already hold a
 * client.
 */
package com.sysatra.core.network;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class BlobUploadClient_Factory implements Factory<BlobUploadClient> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  private BlobUploadClient_Factory(Provider<OkHttpClient> okHttpClientProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public BlobUploadClient get() {
    // Each call builds a new upload client; whether the OkHttpClient is shared between them
    // depends on how its provider is bound.
    return newInstance(okHttpClientProvider.get());
  }

  public static BlobUploadClient_Factory create(Provider<OkHttpClient> okHttpClientProvider) {
    return new BlobUploadClient_Factory(okHttpClientProvider);
  }

  public static BlobUploadClient newInstance(OkHttpClient okHttpClient) {
    return new BlobUploadClient(okHttpClient);
  }
}
