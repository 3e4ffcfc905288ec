/*
 * Builds LibraryAnalysisPreferences objects through Dagger's Factory interface: create keeps a
 * Context Provider, and get resolves a Context on each call and passes it to newInstance, which
 * runs the constructor.
 */
package com.sysatra.feature.common;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LibraryAnalysisPreferences_Factory implements Factory<LibraryAnalysisPreferences> {
  private final Provider<Context> contextProvider;

  private LibraryAnalysisPreferences_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public LibraryAnalysisPreferences get() {
    // A new preferences object is made on each call, since this factory stores no instance.
    return newInstance(contextProvider.get());
  }

  public static LibraryAnalysisPreferences_Factory create(Provider<Context> contextProvider) {
    return new LibraryAnalysisPreferences_Factory(contextProvider);
  }

  public static LibraryAnalysisPreferences newInstance(Context context) {
    return new LibraryAnalysisPreferences(context);
  }
}
