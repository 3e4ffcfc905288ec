package com.sysatra.feature.timeline;

public final class PhotoInfoViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Must match the key name in the BindsModule key class so both entries agree.
   */
  public static String lazyClassKeyName = "com.sysatra.feature.timeline.PhotoInfoViewModel";

  // Keeps the keyed class referenced so its name stays valid.
  static PhotoInfoViewModel keepFieldType;
}
