/*
 * Keeps the string naming AlbumDetailViewModel as the lazy key of its key-set entry.
 */
package com.sysatra.feature.albums;

public final class AlbumDetailViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.sysatra.feature.albums.AlbumDetailViewModel";

  static AlbumDetailViewModel keepFieldType;
}
