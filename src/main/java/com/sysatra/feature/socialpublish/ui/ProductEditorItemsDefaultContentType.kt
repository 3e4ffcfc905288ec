/*
 * Default content type function that returns null for every item.
 */
package com.sysatra.feature.socialpublish.ui

private object ProductEditorItemsDefaultContentType : (Any?) -> Any? {
  override fun invoke(value: Any?): Any? = null
}
