package com.sysatra.feature.socialpublish.memoir.ui;

public final class MemoryTimelineViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName;

  static {
    // Must stay identical to the fully qualified name of MemoryTimelineViewModel, since the lazy
    // key is this string.
    lazyClassKeyName = "com.sysatra.feature.socialpublish.memoir.ui.MemoryTimelineViewModel";
  }

  // Keeps the key class referenced so it survives shrinking.
  @SuppressWarnings({
      "NonFinalStaticField",
      "UnusedVariable"
  })
  static MemoryTimelineViewModel keepFieldType;
}
