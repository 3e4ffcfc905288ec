/*
 * Holds the string key that names WishlistNotInterestedViewModel for its key-set entry.
 */
package com.sysatra.feature.wishlist;

public final class WishlistNotInterestedViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static WishlistNotInterestedViewModel keepFieldType;

  public static String lazyClassKeyName = "com.sysatra.feature.wishlist.WishlistNotInterestedViewModel";
}
