package com.sysatra.feature.albums;

/**
 * Holds the class name used as the lazy map key, and a field of the keyed type so it stays referenced.
 */
public final class AlbumAddPhotosViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static AlbumAddPhotosViewModel keepFieldType;

  /**
   * Must stay equal to the fully qualified name of AlbumAddPhotosViewModel.
   */
  public static String lazyClassKeyName = "com.sysatra.feature.albums.AlbumAddPhotosViewModel";
}
