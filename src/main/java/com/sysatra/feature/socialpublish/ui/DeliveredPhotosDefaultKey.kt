/*
 * Returns null for every item, so no explicit lazy-list key is given.
 */
package com.sysatra.feature.socialpublish.ui

internal object DeliveredPhotosDefaultKey : (Any?) -> Any? {

    override fun invoke(item: Any?): Any? = null
}
