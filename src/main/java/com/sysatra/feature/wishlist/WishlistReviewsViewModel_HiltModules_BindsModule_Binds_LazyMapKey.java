package com.sysatra.feature.wishlist;

public final class WishlistReviewsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * This class should only be referenced by generated code! It holds the key used in map
   * multibindings, so that the key is resolved lazily by class name.
   */
  static WishlistReviewsViewModel keepFieldType;

  /**
   * Must match WishlistReviewsViewModel's fully qualified name, or lookups by this key miss.
   */
  public static String lazyClassKeyName = "com.sysatra.feature.wishlist.WishlistReviewsViewModel";
}
