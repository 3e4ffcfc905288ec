/*
 * Keeps the string key naming AlbumImportViewModel for its lazily keyed ViewModel binding.
 */
package com.sysatra.feature.albums;

public final class AlbumImportViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.sysatra.feature.albums.AlbumImportViewModel";

  static AlbumImportViewModel keepFieldType;
}
