package com.sysatra.feature.wishlist;

/**
 * Keeps the class name string used as the lazy key for the detail view model key-set entry.
 */
public final class WishlistDetailViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static WishlistDetailViewModel keepFieldType;

  public static String lazyClassKeyName = "com.sysatra.feature.wishlist.WishlistDetailViewModel";
}
