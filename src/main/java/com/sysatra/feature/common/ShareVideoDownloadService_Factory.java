/*
 * Builds ShareVideoDownloadService objects for Dagger from three providers: a Context, a
 * BlobUploadClient and an AuthTokenStore. create() stores the providers once. Each get() then
 * reads one value from each provider and hands them to newInstance(), which calls the constructor.
 * Code that already holds the three values can call newInstance() directly.
 */
package com.sysatra.feature.common;

import android.content.Context;

import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.network.BlobUploadClient;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ShareVideoDownloadService_Factory implements Factory<ShareVideoDownloadService> {
  private final Provider<Context> contextProvider;

  private final Provider<BlobUploadClient> blobUploadClientProvider;

  private final Provider<AuthTokenStore> tokenStoreProvider;

  private ShareVideoDownloadService_Factory(Provider<Context> contextProvider,
      Provider<BlobUploadClient> blobUploadClientProvider,
      Provider<AuthTokenStore> tokenStoreProvider) {
    this.contextProvider = contextProvider;
    this.blobUploadClientProvider = blobUploadClientProvider;
    this.tokenStoreProvider = tokenStoreProvider;
  }

  @Override
  public ShareVideoDownloadService get() {
    // The providers are read on every call, in constructor-argument order, so each binding's scope
    // decides whether the returned dependencies are shared.
    return newInstance(contextProvider.get(), blobUploadClientProvider.get(), tokenStoreProvider.get());
  }

  public static ShareVideoDownloadService_Factory create(Provider<Context> contextProvider,
      Provider<BlobUploadClient> blobUploadClientProvider,
      Provider<AuthTokenStore> tokenStoreProvider) {
    return new ShareVideoDownloadService_Factory(contextProvider, blobUploadClientProvider, tokenStoreProvider);
  }

  public static ShareVideoDownloadService newInstance(Context context,
      BlobUploadClient blobUploadClient, AuthTokenStore tokenStore) {
    return new ShareVideoDownloadService(context, blobUploadClient, tokenStore);
  }
}
