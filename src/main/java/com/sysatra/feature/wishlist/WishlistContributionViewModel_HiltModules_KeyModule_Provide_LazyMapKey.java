package com.sysatra.feature.wishlist;

/**
 * Holds the class name string used as the lazy map key for the key-set entry.
 */
public final class WishlistContributionViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static WishlistContributionViewModel keepFieldType;

  public static String lazyClassKeyName = "com.sysatra.feature.wishlist.WishlistContributionViewModel";
}
