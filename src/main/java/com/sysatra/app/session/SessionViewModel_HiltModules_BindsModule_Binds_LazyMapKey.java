/*
 * Holds SessionViewModel's fully qualified class name for the binds-module lazy class key.
 */
package com.sysatra.app.session;

public final class SessionViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static SessionViewModel keepFieldType;

  public static String lazyClassKeyName = "com.sysatra.app.session.SessionViewModel";
}
