/*
 * Builds LiveMotionDownloadService objects through Dagger's Factory interface from three
 * providers: a Context, a BlobUploadClient and an AuthTokenStore. create only stores the
 * providers, and get resolves all three on each call and passes them to newInstance, which runs
 * the service constructor.
 */
package com.sysatra.feature.common;

import android.content.Context;

import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.network.BlobUploadClient;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LiveMotionDownloadService_Factory implements Factory<LiveMotionDownloadService> {
  private final Provider<Context> contextProvider;

  private final Provider<BlobUploadClient> blobUploadClientProvider;

  private final Provider<AuthTokenStore> tokenStoreProvider;

  private LiveMotionDownloadService_Factory(Provider<Context> contextProvider,
      Provider<BlobUploadClient> blobUploadClientProvider,
      Provider<AuthTokenStore> tokenStoreProvider) {
    this.contextProvider = contextProvider;
    this.blobUploadClientProvider = blobUploadClientProvider;
    this.tokenStoreProvider = tokenStoreProvider;
  }

  @Override
  public LiveMotionDownloadService get() {
    // The providers are resolved in argument order: context, then upload client, then token store.
    // Each call makes a new service.
    return newInstance(contextProvider.get(), blobUploadClientProvider.get(), tokenStoreProvider.get());
  }

  public static LiveMotionDownloadService_Factory create(Provider<Context> contextProvider,
      Provider<BlobUploadClient> blobUploadClientProvider,
      Provider<AuthTokenStore> tokenStoreProvider) {
    return new LiveMotionDownloadService_Factory(contextProvider, blobUploadClientProvider, tokenStoreProvider);
  }

  /**
   * This calls the constructor directly without providers, so the arguments must stay in the same
   * order as the service constructor's parameters.
   */
  public static LiveMotionDownloadService newInstance(Context context,
      BlobUploadClient blobUploadClient, AuthTokenStore tokenStore) {
    return new LiveMotionDownloadService(context, blobUploadClient, tokenStore);
  }
}
