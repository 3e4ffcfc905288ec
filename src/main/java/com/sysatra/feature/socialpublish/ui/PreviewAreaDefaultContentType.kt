/*
 * A content-type function that ignores its item and always returns null.
 */
package com.sysatra.feature.socialpublish.ui

private object PreviewAreaDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
