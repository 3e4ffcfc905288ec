/*
 * Builds ContributorPermissionNoticeStore objects for Dagger. create wraps a Context provider, and
 * each get call asks that provider for a Context and passes it to newInstance, which calls the
 * store's constructor.
 */
package com.sysatra.core.datastore;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ContributorPermissionNoticeStore_Factory implements Factory<ContributorPermissionNoticeStore> {
  private final Provider<Context> contextProvider;

  private ContributorPermissionNoticeStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ContributorPermissionNoticeStore get() {
    // Each call constructs a new store, because this factory keeps no instance between calls.
    return newInstance(contextProvider.get());
  }

  public static ContributorPermissionNoticeStore_Factory create(Provider<Context> contextProvider) {
    return new ContributorPermissionNoticeStore_Factory(contextProvider);
  }

  public static ContributorPermissionNoticeStore newInstance(Context context) {
    return new ContributorPermissionNoticeStore(context);
  }
}
