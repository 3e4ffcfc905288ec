/*
 * Builds StyleSampleVerdictStore objects for Dagger: create wraps a Context provider, and each get
 * call asks that provider for a Context at that moment and hands it to newInstance, which calls
 * the constructor directly.
 */
package com.sysatra.feature.socialpublish.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class StyleSampleVerdictStore_Factory implements Factory<StyleSampleVerdictStore> {
  private final Provider<Context> contextProvider;

  private StyleSampleVerdictStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public StyleSampleVerdictStore get() {
    return newInstance(contextProvider.get());
  }

  public static StyleSampleVerdictStore_Factory create(Provider<Context> contextProvider) {
    return new StyleSampleVerdictStore_Factory(contextProvider);
  }

  public static StyleSampleVerdictStore newInstance(Context context) {
    return new StyleSampleVerdictStore(context);
  }
}
