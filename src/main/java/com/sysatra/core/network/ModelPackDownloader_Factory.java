/*
 * Supplies ModelPackDownloader objects, which take no dependencies, through one shared factory
 * instance.
 */
package com.sysatra.core.network;

import dagger.internal.Factory;

public final class ModelPackDownloader_Factory implements Factory<ModelPackDownloader> {
  @Override
  public ModelPackDownloader get() {
    return newInstance();
  }

  public static ModelPackDownloader_Factory create() {
    // Returns the single holder instance rather than a new factory, since the factory carries no
    // state.
    return InstanceHolder.INSTANCE;
  }

  public static ModelPackDownloader newInstance() {
    return new ModelPackDownloader();
  }

  private static final class InstanceHolder {
    /**
     * The JVM initializes this field on the first access to InstanceHolder, so create() needs no
     * locking.
     */
    static final ModelPackDownloader_Factory INSTANCE = new ModelPackDownloader_Factory();
  }
}
