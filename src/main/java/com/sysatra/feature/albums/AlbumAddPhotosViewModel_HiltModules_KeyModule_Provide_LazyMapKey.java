package com.sysatra.feature.albums;

/**
 * Holds the class name used as the lazy map key, and a field of the keyed type so it stays referenced.
 */
public final class AlbumAddPhotosViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static AlbumAddPhotosViewModel keepFieldType;

  /**
   * The same key string as the binds entry. The two must match.
   */
  public static String lazyClassKeyName = "com.sysatra.feature.albums.AlbumAddPhotosViewModel";
}
