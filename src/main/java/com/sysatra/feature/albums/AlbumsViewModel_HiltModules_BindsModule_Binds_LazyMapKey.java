package com.sysatra.feature.albums;

public final class AlbumsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  // Keeps a reference to the key class.
  static AlbumsViewModel keepFieldType;

  /**
   * Must equal AlbumsViewModel's fully qualified name, or the keyed lookup misses it.
   */
  public static String lazyClassKeyName = "com.sysatra.feature.albums.AlbumsViewModel";
}
