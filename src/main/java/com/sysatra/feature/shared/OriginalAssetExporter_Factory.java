/*
 * Constructs OriginalAssetExporter from a Context, the app database and the photo library
 * permission manager. create() stores the three providers, and each get() resolves them in that
 * order. It passes the results to newInstance, which returns a new exporter every time.
 */
package com.sysatra.feature.shared;

import android.content.Context;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.feature.common.PhotoLibraryPermissionManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OriginalAssetExporter_Factory implements Factory<OriginalAssetExporter> {
  private final Provider<Context> contextProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<PhotoLibraryPermissionManager> permissionManagerProvider;

  private OriginalAssetExporter_Factory(Provider<Context> contextProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<PhotoLibraryPermissionManager> permissionManagerProvider) {
    this.contextProvider = contextProvider;
    this.databaseProvider = databaseProvider;
    this.permissionManagerProvider = permissionManagerProvider;
  }

  @Override
  public OriginalAssetExporter get() {
    // All three dependencies are fetched immediately rather than wrapped in a Lazy, so the
    // permission manager already exists when the exporter's constructor runs.
    return newInstance(contextProvider.get(), databaseProvider.get(), permissionManagerProvider.get());
  }

  public static OriginalAssetExporter_Factory create(Provider<Context> contextProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<PhotoLibraryPermissionManager> permissionManagerProvider) {
    return new OriginalAssetExporter_Factory(contextProvider, databaseProvider, permissionManagerProvider);
  }

  /**
   * Usable directly when the three objects are already at hand, skipping the providers.
   */
  public static OriginalAssetExporter newInstance(Context context, SysaTraDatabase database,
      PhotoLibraryPermissionManager permissionManager) {
    return new OriginalAssetExporter(context, database, permissionManager);
  }
}
