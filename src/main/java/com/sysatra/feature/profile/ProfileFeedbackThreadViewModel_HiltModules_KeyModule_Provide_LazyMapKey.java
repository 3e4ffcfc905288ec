/*
 * Stores ProfileFeedbackThreadViewModel's qualified name as the key-module map key, with a static
 * field of that type.
 */
package com.sysatra.feature.profile;

public final class ProfileFeedbackThreadViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.sysatra.feature.profile.ProfileFeedbackThreadViewModel";

  static ProfileFeedbackThreadViewModel keepFieldType;
}
