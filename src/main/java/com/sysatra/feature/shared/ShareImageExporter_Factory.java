/*
 * Builds ShareImageExporter instances from a Context, the database and the photo library
 * permission manager. create stores the three providers. get asks each provider for a value on
 * every call and passes the values, in that order, to newInstance, which calls the constructor
 * directly. Nothing is cached here, so each get produces a new exporter.
 */
package com.sysatra.feature.shared;

import android.content.Context;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.feature.common.PhotoLibraryPermissionManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ShareImageExporter_Factory implements Factory<ShareImageExporter> {
  /**
   * Which Context gets bound is decided by the injection graph, not by this class.
   */
  private final Provider<Context> contextProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<PhotoLibraryPermissionManager> permissionManagerProvider;

  private ShareImageExporter_Factory(Provider<Context> contextProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<PhotoLibraryPermissionManager> permissionManagerProvider) {
    this.contextProvider = contextProvider;
    this.databaseProvider = databaseProvider;
    this.permissionManagerProvider = permissionManagerProvider;
  }

  @Override
  public ShareImageExporter get() {
    return newInstance(contextProvider.get(), databaseProvider.get(), permissionManagerProvider.get());
  }

  public static ShareImageExporter_Factory create(Provider<Context> contextProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<PhotoLibraryPermissionManager> permissionManagerProvider) {
    return new ShareImageExporter_Factory(contextProvider, databaseProvider, permissionManagerProvider);
  }

  public static ShareImageExporter newInstance(Context context, SysaTraDatabase database,
      PhotoLibraryPermissionManager permissionManager) {
    return new ShareImageExporter(context, database, permissionManager);
  }
}
