package com.sysatra.feature.timeline;

public final class PhotoInfoViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Must equal PhotoInfoViewModel's fully qualified name, or the lookup by class name fails.
   */
  public static String lazyClassKeyName = "com.sysatra.feature.timeline.PhotoInfoViewModel";

  // The injected type from the @Binds or @Multibinds method.
  static PhotoInfoViewModel keepFieldType;
}
