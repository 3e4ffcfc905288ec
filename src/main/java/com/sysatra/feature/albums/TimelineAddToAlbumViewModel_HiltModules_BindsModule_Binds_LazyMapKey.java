/*
 * Holds the view model's fully qualified class name as the string form of its lazy map key.
 */
package com.sysatra.feature.albums;

public final class TimelineAddToAlbumViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static TimelineAddToAlbumViewModel keepFieldType;

  public static String lazyClassKeyName = "com.sysatra.feature.albums.TimelineAddToAlbumViewModel";
}
