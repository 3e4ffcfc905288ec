/*
 * Holds the class name string used as the lazy map key for the view model binding.
 */
package com.sysatra.feature.albums;

public final class AlbumsTabBadgeViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.sysatra.feature.albums.AlbumsTabBadgeViewModel";

  static AlbumsTabBadgeViewModel keepFieldType;
}
