/*
 * Builds PersonCentroidRefreshScheduler objects for Dagger, each wrapping the Android Context that
 * the stored provider returns. The provider is read only when get runs, and every get call
 * constructs a new scheduler rather than reusing one.
 */
package com.sysatra.app.people;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PersonCentroidRefreshScheduler_Factory implements Factory<PersonCentroidRefreshScheduler> {
  private final Provider<Context> contextProvider;

  private PersonCentroidRefreshScheduler_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PersonCentroidRefreshScheduler get() {
    return newInstance(contextProvider.get());
  }

  public static PersonCentroidRefreshScheduler_Factory create(Provider<Context> contextProvider) {
    return new PersonCentroidRefreshScheduler_Factory(contextProvider);
  }

  public static PersonCentroidRefreshScheduler newInstance(Context context) {
    return new PersonCentroidRefreshScheduler(context);
  }
}
