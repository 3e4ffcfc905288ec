/*
 * Supplies AdministrativeDivisionShortNameStore objects from a Context provider. On each get()
 * call a Context is fetched and passed to newInstance, which calls the store constructor.
 */
package com.sysatra.feature.socialpublish.memoir.data;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AdministrativeDivisionShortNameStore_Factory implements Factory<AdministrativeDivisionShortNameStore> {
  private final Provider<Context> contextProvider;

  private AdministrativeDivisionShortNameStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AdministrativeDivisionShortNameStore get() {
    // A new store object results from every call; sharing one across callers depends on how the
    // component holds this factory.
    return newInstance(contextProvider.get());
  }

  public static AdministrativeDivisionShortNameStore_Factory create(
      Provider<Context> contextProvider) {
    return new AdministrativeDivisionShortNameStore_Factory(contextProvider);
  }

  public static AdministrativeDivisionShortNameStore newInstance(Context context) {
    return new AdministrativeDivisionShortNameStore(context);
  }
}
