/*
 * Supplies the constant true for the view model's key-set entry by delegating to
 * KeyModule.provide.
 */
package com.sysatra.feature.albums;

import dagger.internal.Factory;

public final class TimelineAddToAlbumViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static TimelineAddToAlbumViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // Returns one shared factory; the holder class defers creating it until create first runs.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return TimelineAddToAlbumViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final TimelineAddToAlbumViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TimelineAddToAlbumViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
