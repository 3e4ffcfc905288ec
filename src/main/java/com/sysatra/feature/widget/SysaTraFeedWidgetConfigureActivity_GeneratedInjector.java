/*
 * Declares one entry point that fills in the injected fields of the widget configure activity.
 */
package com.sysatra.feature.widget;

public interface SysaTraFeedWidgetConfigureActivity_GeneratedInjector {
  void injectSysaTraFeedWidgetConfigureActivity(SysaTraFeedWidgetConfigureActivity activity);
}
