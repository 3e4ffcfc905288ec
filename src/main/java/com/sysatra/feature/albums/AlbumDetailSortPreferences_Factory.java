/*
 * Creates AlbumDetailSortPreferences for Dagger from an Android Context obtained through a
 * provider. create() stores the provider, get() resolves the Context again on each call, and
 * newInstance() builds the object directly from a Context the caller already has.
 */
package com.sysatra.feature.albums;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AlbumDetailSortPreferences_Factory implements Factory<AlbumDetailSortPreferences> {
  private final Provider<Context> contextProvider;

  private AlbumDetailSortPreferences_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AlbumDetailSortPreferences get() {
    // Each call builds a new preferences object; only the Context may be shared, depending on its
    // binding.
    return newInstance(contextProvider.get());
  }

  public static AlbumDetailSortPreferences_Factory create(Provider<Context> contextProvider) {
    return new AlbumDetailSortPreferences_Factory(contextProvider);
  }

  public static AlbumDetailSortPreferences newInstance(Context context) {
    return new AlbumDetailSortPreferences(context);
  }
}
