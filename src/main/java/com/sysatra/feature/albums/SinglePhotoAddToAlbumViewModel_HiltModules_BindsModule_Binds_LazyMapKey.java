/*
 * Keeps SinglePhotoAddToAlbumViewModel's fully qualified class name as a string, plus a field of
 * that type, for the lazy class key.
 */
package com.sysatra.feature.albums;

public final class SinglePhotoAddToAlbumViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static SinglePhotoAddToAlbumViewModel keepFieldType;

  public static String lazyClassKeyName = "com.sysatra.feature.albums.SinglePhotoAddToAlbumViewModel";
}
