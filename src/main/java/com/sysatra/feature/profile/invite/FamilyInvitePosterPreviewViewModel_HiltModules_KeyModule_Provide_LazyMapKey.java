/*
 * Holds FamilyInvitePosterPreviewViewModel's fully qualified name as the lazy class key for its
 * key-set entry, which must match that name exactly.
 */
package com.sysatra.feature.profile.invite;

public final class FamilyInvitePosterPreviewViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.sysatra.feature.profile.invite.FamilyInvitePosterPreviewViewModel";

  static FamilyInvitePosterPreviewViewModel keepFieldType;
}
