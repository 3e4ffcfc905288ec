/*
 * Builds PhotoAssetMetadataLoader from two providers, a Context and a
 * PhotoLibraryPermissionManager. get() resolves both at each call and passes them to
 * newInstance(), which calls the constructor.
 */
package com.sysatra.feature.timeline;

import android.content.Context;

import com.sysatra.feature.common.PhotoLibraryPermissionManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PhotoAssetMetadataLoader_Factory implements Factory<PhotoAssetMetadataLoader> {
  private final Provider<Context> contextProvider;

  private final Provider<PhotoLibraryPermissionManager> permissionManagerProvider;

  /**
   * The two parameters keep the same order here, in create() and in newInstance(), because they
   * are forwarded by position.
   */
  private PhotoAssetMetadataLoader_Factory(Provider<Context> contextProvider,
      Provider<PhotoLibraryPermissionManager> permissionManagerProvider) {
    this.contextProvider = contextProvider;
    this.permissionManagerProvider = permissionManagerProvider;
  }

  @Override
  public PhotoAssetMetadataLoader get() {
    // Both dependencies are resolved on every call, in the order context first, then permission
    // manager, and neither is cached in this factory.
    return newInstance(contextProvider.get(), permissionManagerProvider.get());
  }

  public static PhotoAssetMetadataLoader_Factory create(Provider<Context> contextProvider,
      Provider<PhotoLibraryPermissionManager> permissionManagerProvider) {
    return new PhotoAssetMetadataLoader_Factory(contextProvider, permissionManagerProvider);
  }

  public static PhotoAssetMetadataLoader newInstance(Context context,
      PhotoLibraryPermissionManager permissionManager) {
    return new PhotoAssetMetadataLoader(context, permissionManager);
  }
}
