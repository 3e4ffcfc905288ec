/*
 * Builds AppOpenReporter instances from a Context, an AuthTokenStore and a SysaTraRepository,
 * either through stored providers via get() or directly via newInstance with ready-made objects.
 */
package com.sysatra.app.session;

import android.content.Context;

import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.network.SysaTraRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AppOpenReporter_Factory implements Factory<AppOpenReporter> {
  private final Provider<Context> contextProvider;

  private final Provider<AuthTokenStore> tokenStoreProvider;

  private final Provider<SysaTraRepository> repositoryProvider;

  private AppOpenReporter_Factory(Provider<Context> contextProvider,
      Provider<AuthTokenStore> tokenStoreProvider,
      Provider<SysaTraRepository> repositoryProvider) {
    this.contextProvider = contextProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public AppOpenReporter get() {
    // Providers are asked in argument order, context first; if one throws, the later ones are not
    // called and no reporter is built.
    return newInstance(contextProvider.get(), tokenStoreProvider.get(), repositoryProvider.get());
  }

  /**
   * Only way to obtain a factory, since the constructor is private; the providers are stored as
   * given, none is called yet, and a null one only fails later when get() dereferences it.
   */
  public static AppOpenReporter_Factory create(Provider<Context> contextProvider,
      Provider<AuthTokenStore> tokenStoreProvider,
      Provider<SysaTraRepository> repositoryProvider) {
    return new AppOpenReporter_Factory(contextProvider, tokenStoreProvider, repositoryProvider);
  }

  public static AppOpenReporter newInstance(Context context, AuthTokenStore tokenStore,
      SysaTraRepository repository) {
    return new AppOpenReporter(context, tokenStore, repository);
  }
}
