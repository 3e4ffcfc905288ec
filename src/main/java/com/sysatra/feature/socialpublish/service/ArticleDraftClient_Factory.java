/*
 * Builds ArticleDraftClient objects from an OkHttpClient: get() resolves the client through the
 * stored provider at call time, then newInstance runs the constructor, so no draft client object
 * is cached here.
 */
package com.sysatra.feature.socialpublish.service;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class ArticleDraftClient_Factory implements Factory<ArticleDraftClient> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  /**
   * Private, so create() is the only way to obtain this factory.
   */
  private ArticleDraftClient_Factory(Provider<OkHttpClient> okHttpClientProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public ArticleDraftClient get() {
    return newInstance(okHttpClientProvider.get());
  }

  public static ArticleDraftClient_Factory create(Provider<OkHttpClient> okHttpClientProvider) {
    return new ArticleDraftClient_Factory(okHttpClientProvider);
  }

  public static ArticleDraftClient newInstance(OkHttpClient okHttpClient) {
    return new ArticleDraftClient(okHttpClient);
  }
}
