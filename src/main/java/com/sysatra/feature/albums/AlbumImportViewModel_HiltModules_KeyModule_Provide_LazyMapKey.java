/*
 * Keeps the string naming AlbumImportViewModel as the lazy key of its key-set entry.
 */
package com.sysatra.feature.albums;

public final class AlbumImportViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.sysatra.feature.albums.AlbumImportViewModel";

  static AlbumImportViewModel keepFieldType;
}
