/*
 * Holds the string key that names WishlistMyCityViewModel for its binds entry.
 */
package com.sysatra.feature.wishlist;

public final class WishlistMyCityViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static WishlistMyCityViewModel keepFieldType;

  public static String lazyClassKeyName = "com.sysatra.feature.wishlist.WishlistMyCityViewModel";
}
