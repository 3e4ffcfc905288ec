/*
 * Keeps the key-set entry's class-name string together with a null static field typed as
 * LoginMethodsViewModel.
 */
package com.sysatra.feature.profile;

public final class LoginMethodsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static LoginMethodsViewModel keepFieldType = null;

  public static String lazyClassKeyName = "com.sysatra.feature.profile.LoginMethodsViewModel";
}
