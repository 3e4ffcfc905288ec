/*
 * Produces the OkHttpClient by passing an AuthTokenStore and a Context, both fetched from
 * providers, to NetworkModule.INSTANCE.provideOkHttpClient, and rejects a null result.
 */
package com.sysatra.core.network;

import android.content.Context;

import com.sysatra.core.datastore.AuthTokenStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class NetworkModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
  private final Provider<AuthTokenStore> tokenStoreProvider;

  private final Provider<Context> contextProvider;

  private NetworkModule_ProvideOkHttpClientFactory(Provider<AuthTokenStore> tokenStoreProvider,
      Provider<Context> contextProvider) {
    this.tokenStoreProvider = tokenStoreProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public OkHttpClient get() {
    // The token store is fetched before the context, each from its own provider, and the module
    // method runs again on each get().
    return provideOkHttpClient(tokenStoreProvider.get(), contextProvider.get());
  }

  public static NetworkModule_ProvideOkHttpClientFactory create(
      Provider<AuthTokenStore> tokenStoreProvider, Provider<Context> contextProvider) {
    return new NetworkModule_ProvideOkHttpClientFactory(tokenStoreProvider, contextProvider);
  }

  public static OkHttpClient provideOkHttpClient(AuthTokenStore tokenStore, Context context) {
    // checkNotNullFromProvides throws here when the module returns null, so the failure shows up
    // at this binding instead of later where the client is used.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideOkHttpClient(tokenStore, context));
  }
}
