/*
 * Holds ProfileFeedbackListViewModel's qualified class name as a lazy key, beside a null static
 * field of that type.
 */
package com.sysatra.feature.profile;

public final class ProfileFeedbackListViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ProfileFeedbackListViewModel keepFieldType = null;

  public static String lazyClassKeyName = "com.sysatra.feature.profile.ProfileFeedbackListViewModel";
}
