/*
 * Builds FamilyOriginalConsentStore from an Android Context and a SysaTraRepository. get()
 * resolves the context and then the repository on each call and hands both to newInstance(), so
 * each get() yields a new store.
 */
package com.sysatra.feature.shared;

import android.content.Context;

import com.sysatra.core.network.SysaTraRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class FamilyOriginalConsentStore_Factory implements Factory<FamilyOriginalConsentStore> {
  private final Provider<Context> contextProvider;

  /**
   * Resolved on every get(). Whether the stores share one repository depends on what supplies this
   * provider.
   */
  private final Provider<SysaTraRepository> repositoryProvider;

  private FamilyOriginalConsentStore_Factory(Provider<Context> contextProvider,
      Provider<SysaTraRepository> repositoryProvider) {
    this.contextProvider = contextProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public FamilyOriginalConsentStore get() {
    return newInstance(contextProvider.get(), repositoryProvider.get());
  }

  public static FamilyOriginalConsentStore_Factory create(Provider<Context> contextProvider,
      Provider<SysaTraRepository> repositoryProvider) {
    return new FamilyOriginalConsentStore_Factory(contextProvider, repositoryProvider);
  }

  public static FamilyOriginalConsentStore newInstance(Context context,
      SysaTraRepository repository) {
    return new FamilyOriginalConsentStore(context, repository);
  }
}
