/*
 * Holds the class name string that keys the KeyModule entry, matching the BindsModule key.
 */
package com.sysatra.feature.albums;

public final class AlbumsTabBadgeViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.sysatra.feature.albums.AlbumsTabBadgeViewModel";

  static AlbumsTabBadgeViewModel keepFieldType;
}
