/*
 * Supplies the class-name string for the key-set entry's lazy key, with a typed field referencing
 * the class.
 */
package com.sysatra.feature.wishlist;

public final class WishlistFollowedListViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static WishlistFollowedListViewModel keepFieldType;

  public static String lazyClassKeyName = "com.sysatra.feature.wishlist.WishlistFollowedListViewModel";
}
