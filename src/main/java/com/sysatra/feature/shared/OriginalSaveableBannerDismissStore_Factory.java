/*
 * Builds OriginalSaveableBannerDismissStore objects from a Context provider. The get() method
 * takes a Context on each call and hands it to newInstance, which calls the store constructor.
 * Each call returns a new store.
 */
package com.sysatra.feature.shared;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OriginalSaveableBannerDismissStore_Factory implements Factory<OriginalSaveableBannerDismissStore> {
  private final Provider<Context> contextProvider;

  private OriginalSaveableBannerDismissStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public OriginalSaveableBannerDismissStore get() {
    // The Context comes from the provider at call time, so the store receives whichever Context
    // that binding supplies.
    return newInstance(contextProvider.get());
  }

  public static OriginalSaveableBannerDismissStore_Factory create(
      Provider<Context> contextProvider) {
    return new OriginalSaveableBannerDismissStore_Factory(contextProvider);
  }

  public static OriginalSaveableBannerDismissStore newInstance(Context context) {
    return new OriginalSaveableBannerDismissStore(context);
  }
}
