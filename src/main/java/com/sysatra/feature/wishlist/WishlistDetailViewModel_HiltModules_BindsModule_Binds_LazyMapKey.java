package com.sysatra.feature.wishlist;

/**
 * Keeps the class name string that serves as the lazy map key for the detail view model binding.
 */
public final class WishlistDetailViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static WishlistDetailViewModel keepFieldType;

  public static String lazyClassKeyName = "com.sysatra.feature.wishlist.WishlistDetailViewModel";
}
