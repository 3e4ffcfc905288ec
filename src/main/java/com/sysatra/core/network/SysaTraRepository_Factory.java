/*
 * Builds a SysaTraRepository from an API, an auth token store, an auth session event store and a
 * blob upload client. create() only wraps the four providers, so no dependency is resolved until
 * get() runs. get() then asks each provider once and passes the values to newInstance in
 * constructor order. Callers that already hold the four objects can call newInstance directly.
 */
package com.sysatra.core.network;

import com.sysatra.core.datastore.AuthSessionEventStore;
import com.sysatra.core.datastore.AuthTokenStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

/**
 * Turns four providers into a SysaTraRepository. The factory keeps no repository of its own, so
 * any sharing has to come from how this factory is scoped.
 */
public final class SysaTraRepository_Factory implements Factory<SysaTraRepository> {
  private final Provider<SysaTraApi> apiProvider;

  private final Provider<AuthTokenStore> tokenStoreProvider;

  private final Provider<AuthSessionEventStore> sessionEventStoreProvider;

  private final Provider<BlobUploadClient> blobUploadClientProvider;

  private SysaTraRepository_Factory(Provider<SysaTraApi> apiProvider,
      Provider<AuthTokenStore> tokenStoreProvider,
      Provider<AuthSessionEventStore> sessionEventStoreProvider,
      Provider<BlobUploadClient> blobUploadClientProvider) {
    this.apiProvider = apiProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.sessionEventStoreProvider = sessionEventStoreProvider;
    this.blobUploadClientProvider = blobUploadClientProvider;
  }

  @Override
  public SysaTraRepository get() {
    // The providers are called in the order api, token store, session event store, blob upload
    // client; if one throws, the build stops before the later ones are asked.
    return newInstance(apiProvider.get(), tokenStoreProvider.get(), sessionEventStoreProvider.get(), blobUploadClientProvider.get());
  }

  public static SysaTraRepository_Factory create(Provider<SysaTraApi> apiProvider,
      Provider<AuthTokenStore> tokenStoreProvider,
      Provider<AuthSessionEventStore> sessionEventStoreProvider,
      Provider<BlobUploadClient> blobUploadClientProvider) {
    return new SysaTraRepository_Factory(apiProvider, tokenStoreProvider, sessionEventStoreProvider, blobUploadClientProvider);
  }

  public static SysaTraRepository newInstance(SysaTraApi api, AuthTokenStore tokenStore,
      AuthSessionEventStore sessionEventStore, BlobUploadClient blobUploadClient) {
    return new SysaTraRepository(api, tokenStore, sessionEventStore, blobUploadClient);
  }
}
