/*
 * Supplies SocialStyleLearningPromptStore objects built from an Android Context that its provider
 * gives on each get call.
 */
package com.sysatra.feature.socialpublish.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SocialStyleLearningPromptStore_Factory implements Factory<SocialStyleLearningPromptStore> {
  private final Provider<Context> contextProvider;

  private SocialStyleLearningPromptStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SocialStyleLearningPromptStore get() {
    // A new store is built on every call. The Context is fetched here rather than in create, so
    // the factory holds only the provider.
    return newInstance(contextProvider.get());
  }

  public static SocialStyleLearningPromptStore_Factory create(Provider<Context> contextProvider) {
    return new SocialStyleLearningPromptStore_Factory(contextProvider);
  }

  public static SocialStyleLearningPromptStore newInstance(Context context) {
    return new SocialStyleLearningPromptStore(context);
  }
}
