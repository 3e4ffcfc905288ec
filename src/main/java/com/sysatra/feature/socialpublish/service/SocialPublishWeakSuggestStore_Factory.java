/*
 * Supplies SocialPublishWeakSuggestStore objects built from an Android Context, which is fetched
 * from its provider on each get call and passed to the store constructor.
 */
package com.sysatra.feature.socialpublish.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SocialPublishWeakSuggestStore_Factory implements Factory<SocialPublishWeakSuggestStore> {
  private final Provider<Context> contextProvider;

  private SocialPublishWeakSuggestStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SocialPublishWeakSuggestStore get() {
    // Each call builds a new store around whatever Context the provider returns.
    return newInstance(contextProvider.get());
  }

  public static SocialPublishWeakSuggestStore_Factory create(Provider<Context> contextProvider) {
    return new SocialPublishWeakSuggestStore_Factory(contextProvider);
  }

  public static SocialPublishWeakSuggestStore newInstance(Context context) {
    return new SocialPublishWeakSuggestStore(context);
  }
}
