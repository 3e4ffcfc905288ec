package com.sysatra.feature.socialpublish.ui;

/**
 * Binds-entry key: the editor view model's class name as text, paired with a field of that type.
 */
public final class PublishContextEditorViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static PublishContextEditorViewModel keepFieldType;

  public static String lazyClassKeyName = "com.sysatra.feature.socialpublish.ui.PublishContextEditorViewModel";
}
