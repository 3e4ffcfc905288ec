/*
 * Supplies AlbumInviteShareService instances for Dagger through one shared factory object; each
 * get call builds a new service because the service takes no dependencies.
 */
package com.sysatra.feature.albums;

import dagger.internal.Factory;

public final class AlbumInviteShareService_Factory implements Factory<AlbumInviteShareService> {
  @Override
  public AlbumInviteShareService get() {
    return newInstance();
  }

  public static AlbumInviteShareService_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static AlbumInviteShareService newInstance() {
    return new AlbumInviteShareService();
  }

  /**
   * Holder class delays creating the shared factory until create first reads INSTANCE.
   */
  private static final class InstanceHolder {
    static final AlbumInviteShareService_Factory INSTANCE = new AlbumInviteShareService_Factory();
  }
}
