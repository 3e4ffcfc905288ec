/*
 * Keeps the string key naming AlbumFindMoreViewModel for its lazily keyed ViewModel binding.
 */
package com.sysatra.feature.albums;

public final class AlbumFindMoreViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.sysatra.feature.albums.AlbumFindMoreViewModel";

  static AlbumFindMoreViewModel keepFieldType;
}
