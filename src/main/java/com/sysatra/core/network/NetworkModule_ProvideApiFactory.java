/*
 * Obtains the SysaTraApi from NetworkModule.INSTANCE.provideApi, using a Retrofit taken from a
 * provider, and checks that the result is not null.
 */
package com.sysatra.core.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;

public final class NetworkModule_ProvideApiFactory implements Factory<SysaTraApi> {
  private final Provider<Retrofit> retrofitProvider;

  private NetworkModule_ProvideApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public SysaTraApi get() {
    // Pulls a Retrofit and asks the module again on every call, so this factory keeps no API
    // object between calls.
    return provideApi(retrofitProvider.get());
  }

  public static NetworkModule_ProvideApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideApiFactory(retrofitProvider);
  }

  public static SysaTraApi provideApi(Retrofit retrofit) {
    // Fails right here if NetworkModule.provideApi returns null, rather than handing null to
    // callers as a SysaTraApi.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideApi(retrofit));
  }
}
