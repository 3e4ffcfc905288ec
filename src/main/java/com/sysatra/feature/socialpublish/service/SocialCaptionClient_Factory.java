/*
 * Supplies SocialCaptionClient objects to Dagger, handing each one the OkHttpClient that its
 * single provider returns.
 */
package com.sysatra.feature.socialpublish.service;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class SocialCaptionClient_Factory implements Factory<SocialCaptionClient> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  private SocialCaptionClient_Factory(Provider<OkHttpClient> okHttpClientProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public SocialCaptionClient get() {
    // The OkHttpClient is fetched on each call instead of once in create, and a separate caption
    // client is built every time.
    return newInstance(okHttpClientProvider.get());
  }

  public static SocialCaptionClient_Factory create(
      Provider<OkHttpClient> okHttpClientProvider) {
    return new SocialCaptionClient_Factory(okHttpClientProvider);
  }

  /**
   * Static shortcut for building the client around an OkHttpClient already in hand.
   */
  public static SocialCaptionClient newInstance(OkHttpClient okHttpClient) {
    return new SocialCaptionClient(okHttpClient);
  }
}
