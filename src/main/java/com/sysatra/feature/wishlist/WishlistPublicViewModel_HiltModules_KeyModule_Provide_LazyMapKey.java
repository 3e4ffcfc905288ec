package com.sysatra.feature.wishlist;

public final class WishlistPublicViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * This class should only be referenced by generated code! It holds the key used in map
   * multibindings, so that the key is resolved lazily by class name.
   */
  static WishlistPublicViewModel keepFieldType;

  /**
   * Must match WishlistPublicViewModel's fully qualified name, or lookups by this key miss.
   */
  public static String lazyClassKeyName = "com.sysatra.feature.wishlist.WishlistPublicViewModel";
}
