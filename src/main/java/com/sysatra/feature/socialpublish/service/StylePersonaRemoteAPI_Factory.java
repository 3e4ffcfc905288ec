/*
 * Supplies StylePersonaRemoteAPI objects, each wrapping the OkHttpClient returned by its provider
 * at the moment get is called.
 */
package com.sysatra.feature.socialpublish.service;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class StylePersonaRemoteAPI_Factory implements Factory<StylePersonaRemoteAPI> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  private StylePersonaRemoteAPI_Factory(Provider<OkHttpClient> okHttpClientProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public StylePersonaRemoteAPI get() {
    // Each call builds a new API object. Whether they share one OkHttpClient depends on the
    // provider.
    return newInstance(okHttpClientProvider.get());
  }

  public static StylePersonaRemoteAPI_Factory create(Provider<OkHttpClient> okHttpClientProvider) {
    return new StylePersonaRemoteAPI_Factory(okHttpClientProvider);
  }

  public static StylePersonaRemoteAPI newInstance(OkHttpClient okHttpClient) {
    return new StylePersonaRemoteAPI(okHttpClient);
  }
}
