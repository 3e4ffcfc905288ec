/*
 * Builds FamilySharedPersonCatalog from a Context and the repository: create() stores the two
 * providers, and each get() resolves both and constructs a new catalog through newInstance.
 */
package com.sysatra.feature.shared;

import android.content.Context;

import com.sysatra.core.network.SysaTraRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class FamilySharedPersonCatalog_Factory implements Factory<FamilySharedPersonCatalog> {
  private final Provider<Context> contextProvider;

  private final Provider<SysaTraRepository> repositoryProvider;

  private FamilySharedPersonCatalog_Factory(Provider<Context> contextProvider,
      Provider<SysaTraRepository> repositoryProvider) {
    this.contextProvider = contextProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public FamilySharedPersonCatalog get() {
    // The Context is resolved before the repository. Each call returns a separate catalog, even if
    // both providers hand back the same objects.
    return newInstance(contextProvider.get(), repositoryProvider.get());
  }

  public static FamilySharedPersonCatalog_Factory create(Provider<Context> contextProvider,
      Provider<SysaTraRepository> repositoryProvider) {
    return new FamilySharedPersonCatalog_Factory(contextProvider, repositoryProvider);
  }

  public static FamilySharedPersonCatalog newInstance(Context context,
      SysaTraRepository repository) {
    return new FamilySharedPersonCatalog(context, repository);
  }
}
