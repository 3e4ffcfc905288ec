/*
 * Supplies PhotoGpsExtractor instances to Dagger from a Context provider and a
 * PhotoLibraryPermissionManager provider. get resolves both on each call and hands them to
 * newInstance, which invokes the constructor.
 */
package com.sysatra.feature.timeline;

import android.content.Context;

import com.sysatra.feature.common.PhotoLibraryPermissionManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PhotoGpsExtractor_Factory implements Factory<PhotoGpsExtractor> {
  private final Provider<Context> contextProvider;

  private final Provider<PhotoLibraryPermissionManager> permissionManagerProvider;

  private PhotoGpsExtractor_Factory(Provider<Context> contextProvider,
      Provider<PhotoLibraryPermissionManager> permissionManagerProvider) {
    this.contextProvider = contextProvider;
    this.permissionManagerProvider = permissionManagerProvider;
  }

  /**
   * Builds a new extractor on every call. The Context provider is resolved before the permission
   * manager provider, matching the constructor's parameter order.
   */
  @Override
  public PhotoGpsExtractor get() {
    return newInstance(contextProvider.get(), permissionManagerProvider.get());
  }

  public static PhotoGpsExtractor_Factory create(Provider<Context> contextProvider,
      Provider<PhotoLibraryPermissionManager> permissionManagerProvider) {
    return new PhotoGpsExtractor_Factory(contextProvider, permissionManagerProvider);
  }

  public static PhotoGpsExtractor newInstance(Context context,
      PhotoLibraryPermissionManager permissionManager) {
    return new PhotoGpsExtractor(context, permissionManager);
  }
}
