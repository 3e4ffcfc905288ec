/*
 * Dagger factory for AlbumLifecycleEventBus, which takes no dependencies.
 */
package com.sysatra.core.datastore;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class AlbumLifecycleEventBus_Factory implements Factory<AlbumLifecycleEventBus> {
  @Override
  public AlbumLifecycleEventBus get() {
    return newInstance();
  }

  public static AlbumLifecycleEventBus_Factory create() {
    // Returns one shared factory from a holder class that the JVM initializes on first use; the
    // factory holds no state, and each get still builds a new bus.
    return InstanceHolder.INSTANCE;
  }

  public static AlbumLifecycleEventBus newInstance() {
    return new AlbumLifecycleEventBus();
  }

  private static final class InstanceHolder {
    static final AlbumLifecycleEventBus_Factory INSTANCE = new AlbumLifecycleEventBus_Factory();
  }
}
