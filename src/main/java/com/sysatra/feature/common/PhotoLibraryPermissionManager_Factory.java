/*
 * Builds PhotoLibraryPermissionManager objects through Dagger's Factory interface: create keeps a
 * Context Provider, and get resolves a Context on each call and passes it to newInstance, which
 * runs the constructor.
 */
package com.sysatra.feature.common;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PhotoLibraryPermissionManager_Factory implements Factory<PhotoLibraryPermissionManager> {
  private final Provider<Context> contextProvider;

  private PhotoLibraryPermissionManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PhotoLibraryPermissionManager get() {
    // No instance is kept here, so each call returns a new manager.
    return newInstance(contextProvider.get());
  }

  public static PhotoLibraryPermissionManager_Factory create(Provider<Context> contextProvider) {
    return new PhotoLibraryPermissionManager_Factory(contextProvider);
  }

  public static PhotoLibraryPermissionManager newInstance(Context context) {
    return new PhotoLibraryPermissionManager(context);
  }
}
