/*
 * Records the same class name string as the lazy map key for the key-set binding.
 */
package com.sysatra.feature.albums;

public final class TimelineAddToAlbumViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static TimelineAddToAlbumViewModel keepFieldType;

  public static String lazyClassKeyName = "com.sysatra.feature.albums.TimelineAddToAlbumViewModel";
}
