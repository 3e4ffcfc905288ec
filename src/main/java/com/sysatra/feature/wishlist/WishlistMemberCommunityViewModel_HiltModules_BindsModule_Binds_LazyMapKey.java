/*
 * Holds the string key that names WishlistMemberCommunityViewModel for its lazily keyed binds
 * entry.
 */
package com.sysatra.feature.wishlist;

public final class WishlistMemberCommunityViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static WishlistMemberCommunityViewModel keepFieldType;

  public static String lazyClassKeyName = "com.sysatra.feature.wishlist.WishlistMemberCommunityViewModel";
}
