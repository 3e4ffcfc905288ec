/*
 * Stores LoginMethodsViewModel's qualified name as a map key, next to a null static field of that
 * type.
 */
package com.sysatra.feature.profile;

public final class LoginMethodsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static LoginMethodsViewModel keepFieldType = null;

  public static String lazyClassKeyName = "com.sysatra.feature.profile.LoginMethodsViewModel";
}
